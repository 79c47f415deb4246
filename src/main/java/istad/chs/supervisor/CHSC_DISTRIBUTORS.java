package istad.chs.supervisor;

import java.util.HashMap;

/**
 * A distributor: a customer that invoices are sold to.
 */
public class CHSC_DISTRIBUTORS {
    private final HashMap<String, Object> hmRow;

    CHSC_DISTRIBUTORS(HashMap<String, Object> hmRow) {
        this.hmRow = hmRow;
    }

    public String getDistributorID() {
        return (String) hmRow.get("DISTRIBUTORID");
    }

    public String getBillName() {
        return (String) hmRow.get("BILLNAME");
    }
}
