/*
 * Runs a SQL statement with positional parameters and copies every result row into a map from
 * column label to value. Callers can then use the data after the database objects are closed.
 * first reuses select and keeps row one.
 */
package istad.chs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs a query with its values as parameters and reads each row into a map keyed by column name.
 */
public class Rows {

    public static List<HashMap<String, Object>> select(Connection conn, String strSQL, Object... values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(strSQL)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1, so value i fills placeholder i + 1.
                ps.setObject(i + 1, values[i]);
            }
            List<HashMap<String, Object>> alRows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    HashMap<String, Object> hmRow = new HashMap<>();
                    for (int nCol = 1; nCol <= md.getColumnCount(); nCol++) {
                        // Labels follow any AS alias, and when two columns share a label only the
                        // later value stays in the map.
                        hmRow.put(md.getColumnLabel(nCol), rs.getObject(nCol));
                    }
                    alRows.add(hmRow);
                }
            }
            return alRows;
        }
    }

    /** The first row, or null when there is none. */
    public static HashMap<String, Object> first(Connection conn, String strSQL, Object... values) throws SQLException {
        // Every row is read before the first is taken.
        List<HashMap<String, Object>> alRows = select(conn, strSQL, values);
        return alRows.isEmpty() ? null : alRows.get(0);
    }
}
