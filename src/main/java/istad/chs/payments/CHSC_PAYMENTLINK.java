package istad.chs.payments;

import istad.chs.UserContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The part of a payment paid against one invoice of the same site.
 */
public class CHSC_PAYMENTLINK {
    private final HashMap<String, Object> hmRow;

    CHSC_PAYMENTLINK(HashMap<String, Object> hmRow) {
        this.hmRow = hmRow;
    }

    /** The invoice paid, or null when it is not there. */
    public CHSC_INVOICE getInvoice(UserContext context) throws SQLException {
        return CHSC_INVOICE_Factory.getInstance().getInvoice(context, (String) hmRow.get("SITEID"),
                (Integer) hmRow.get("INVOICEID"));
    }

    public BigDecimal getAmountPaid() {
        return (BigDecimal) hmRow.get("AMOUNTPAID");
    }
}
