package istad.chs.supervisor;

import istad.chs.Rows;
import istad.chs.UserContext;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * A tag attachment of a distributor: a named value kept with it, such as its QBOID.
 */
public class CHSC_DISTRIBUTOR_ATTACHMENTS {
    private final String strTagValue;

    CHSC_DISTRIBUTOR_ATTACHMENTS(String strTagValue) {
        this.strTagValue = strTagValue;
    }

    /** The distributor's attachment with that tag, or null when it has none. */
    public static CHSC_DISTRIBUTOR_ATTACHMENTS getTagAttachment(UserContext context, String strDistributorID, String strTag) throws SQLException {
        HashMap<String, Object> hmRow = Rows.first(context.getAnyConnection(),
                "SELECT TAGVALUE FROM DISTRIBUTOR_ATTACHMENTS WHERE DISTRIBUTORID = ? AND TAG = ?", strDistributorID, strTag);
        return hmRow == null ? null : new CHSC_DISTRIBUTOR_ATTACHMENTS((String) hmRow.get("TAGVALUE"));
    }

    public String getTagValue() {
        return strTagValue;
    }
}
