/*
 * Reads and writes string preferences in the PREFERENCES table for one user and area, over the
 * connection it is given. get runs the shared static query and falls back to a default. Both set
 * methods write through one merge, and the long form stores the number as decimal text.
 */
package ingen.oasis.core.preferences;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import valdetor.pref.IArea;

/**
 * Preferences stored in the PREFERENCES table, one row per user, area and key.
 */
public class OASIS_PREFERENCES implements IArea {
    private final Connection conn;
    private final String strUserID, strArea;

    public OASIS_PREFERENCES(Connection conn, String strUserID, String strArea) {
        this.conn = conn;
        this.strUserID = strUserID;
        this.strArea = strArea;
    }

    /** The rows of the area and key, of one user or, for a null user, of every user. */
    public static ResultSet getMatchingRowsR(Connection conn, String strUserID, String strArea, String strKey) throws SQLException {
        // The cast gives the third parameter a type so IS NULL can test it. A null user makes that
        // test true and matches every user; otherwise USERID must equal the fourth parameter.
        PreparedStatement ps = conn.prepareStatement("SELECT USERID, AREA, PREFKEY, PREFVALUE FROM PREFERENCES "
                + "WHERE AREA = ? AND PREFKEY = ? AND (CAST(? AS VARCHAR) IS NULL OR USERID = ?)");
        ps.setString(1, strArea);
        ps.setString(2, strKey);
        ps.setString(3, strUserID);
        ps.setString(4, strUserID);
        // The statement closes only when the returned result set does, so callers must close it.
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    @Override
    public String get(String strKey, String strDefault) throws SQLException {
        try (ResultSet rs = getMatchingRowsR(conn, strUserID, strArea, strKey)) {
            // Only the first row is read, and a stored null also yields the default.
            String strValue = rs.next() ? rs.getString("PREFVALUE") : null;
            return strValue == null ? strDefault : strValue;
        }
    }

    @Override
    public void set(String strKey, String strValue) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "MERGE INTO PREFERENCES (USERID, AREA, PREFKEY, PREFVALUE) KEY (USERID, AREA, PREFKEY) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, strUserID);
            ps.setString(2, strArea);
            ps.setString(3, strKey);
            ps.setString(4, strValue);
            ps.executeUpdate();
        }
    }

    @Override
    public void set(String strKey, long lgValue) throws SQLException {
        set(strKey, Long.toString(lgValue));
    }
}
