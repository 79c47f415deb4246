/*
 * Loads a payment with two queries on the context's connection: first the header row by site and
 * ID, then its links to invoices, which are wrapped and handed to the payment. One shared instance
 * holds no state.
 */
package istad.chs.payments;

import istad.chs.Rows;
import istad.chs.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads payments by their key.
 */
public class CHSC_PAYMENT_Factory {
    private static final CHSC_PAYMENT_Factory INSTANCE = new CHSC_PAYMENT_Factory();

    public static CHSC_PAYMENT_Factory getInstance() {
        return INSTANCE;
    }

    /** The payment with its links in line order, or null when there is none. */
    public CHSC_PAYMENT getPayment(UserContext context, String strSiteID, int nPaymentID) throws SQLException {
        HashMap<String, Object> hmRow = Rows.first(context.getAnyConnection(),
                "SELECT * FROM PAYMENTS WHERE SITEID = ? AND PAYMENTID = ?", strSiteID, nPaymentID);
        // When there is no header, the link query never runs.
        if (hmRow == null) {
            return null;
        }
        ArrayList<CHSC_PAYMENTLINK> alLinks = new ArrayList<>();
        // Links come in LINENUMBER order, and a payment with none gets an empty list.
        for (HashMap<String, Object> hmLink : Rows.select(context.getAnyConnection(),
                "SELECT * FROM PAYMENTLINKS WHERE SITEID = ? AND PAYMENTID = ? ORDER BY LINENUMBER", strSiteID, nPaymentID)) {
            alLinks.add(new CHSC_PAYMENTLINK(hmLink));
        }
        return new CHSC_PAYMENT(hmRow, alLinks);
    }
}
