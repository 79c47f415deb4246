/*
 * Loads one distributor row by its ID through Rows.first on the context's connection, and wraps
 * it. The single shared instance holds no state.
 */
package istad.chs.supervisor;

import istad.chs.Rows;
import istad.chs.UserContext;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * Loads distributors by their ID.
 */
public class CHSC_DISTRIBUTORS_Factory {
    private static final CHSC_DISTRIBUTORS_Factory INSTANCE = new CHSC_DISTRIBUTORS_Factory();

    public static CHSC_DISTRIBUTORS_Factory getInstance() {
        return INSTANCE;
    }

    /** The distributor, or null when there is none. */
    public CHSC_DISTRIBUTORS getDistributor(UserContext context, String strDistributorID) throws SQLException {
        HashMap<String, Object> hmRow = Rows.first(context.getAnyConnection(),
                "SELECT * FROM DISTRIBUTORS WHERE DISTRIBUTORID = ?", strDistributorID);
        // If several rows share the ID, only the first one returned is kept.
        return hmRow == null ? null : new CHSC_DISTRIBUTORS(hmRow);
    }
}
