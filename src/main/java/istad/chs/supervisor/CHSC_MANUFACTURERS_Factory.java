package istad.chs.supervisor;

import istad.chs.Rows;
import istad.chs.UserContext;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Loads manufacturers by their ID.
 */
public class CHSC_MANUFACTURERS_Factory {
    private static final CHSC_MANUFACTURERS_Factory INSTANCE = new CHSC_MANUFACTURERS_Factory();

    public static CHSC_MANUFACTURERS_Factory getInstance() {
        return INSTANCE;
    }

    /** The manufacturer, or null when there is none. */
    public CHSC_MANUFACTURERS getManufacturer(UserContext context, String strManufacturerID) throws SQLException {
        HashMap<String, Object> hmRow = Rows.first(context.getAnyConnection(),
                "SELECT * FROM MANUFACTURERS WHERE MANUFACTURERID = ?", strManufacturerID);
        return hmRow == null ? null : new CHSC_MANUFACTURERS(hmRow);
    }

    /** The manufacturer's name, or null when there is no such manufacturer. */
    public String getManufacturerName(UserContext context, String strManufacturerID) throws SQLException {
        CHSC_MANUFACTURERS mfg = getManufacturer(context, strManufacturerID);
        return mfg == null ? null : (String) mfg.hmRow.get("NAME");
    }
}
