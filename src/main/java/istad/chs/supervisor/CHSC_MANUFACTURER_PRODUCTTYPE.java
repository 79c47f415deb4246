/*
 * Reads every product type from MANUFACTURER_PRODUCTTYPE, sorted by name, into an array of small
 * holders of the type string.
 */
package istad.chs.supervisor;

import istad.chs.Rows;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * A product type that manufacturers are sorted by.
 */
public class CHSC_MANUFACTURER_PRODUCTTYPE {
    private final String strProductType;

    CHSC_MANUFACTURER_PRODUCTTYPE(String strProductType) {
        this.strProductType = strProductType;
    }

    public static CHSC_MANUFACTURER_PRODUCTTYPE[] getAll(Connection conn) throws SQLException {
        List<HashMap<String, Object>> alRows = Rows.select(conn,
                "SELECT PRODUCTTYPE FROM MANUFACTURER_PRODUCTTYPE ORDER BY PRODUCTTYPE");
        // The array is sized to the row count, so an empty table gives an empty array, not null.
        CHSC_MANUFACTURER_PRODUCTTYPE[] types = new CHSC_MANUFACTURER_PRODUCTTYPE[alRows.size()];
        for (int i = 0; i < types.length; i++) {
            // Row i fills slot i, which keeps the query's order.
            types[i] = new CHSC_MANUFACTURER_PRODUCTTYPE((String) alRows.get(i).get("PRODUCTTYPE"));
        }
        return types;
    }

    public String getProductType() {
        return strProductType;
    }
}
