package istad.chs.supervisor;

import java.util.HashMap;

/**
 * A manufacturer, whose PRODUCTTYPE may name one of CHSC_MANUFACTURER_PRODUCTTYPE.
 */
public class CHSC_MANUFACTURERS {
    final HashMap<String, Object> hmRow;

    CHSC_MANUFACTURERS(HashMap<String, Object> hmRow) {
        this.hmRow = hmRow;
    }

    public String getProductType() {
        return (String) hmRow.get("PRODUCTTYPE");
    }
}
