/*
 * Loads an invoice with two queries on the context's connection: first the header row by site and
 * ID, then its lines, which are wrapped and handed to the invoice. One shared instance holds no
 * state.
 */
package istad.chs.payments;

import istad.chs.Rows;
import istad.chs.UserContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads invoices by their key.
 */
public class CHSC_INVOICE_Factory {
    private static final CHSC_INVOICE_Factory INSTANCE = new CHSC_INVOICE_Factory();

    public static CHSC_INVOICE_Factory getInstance() {
        return INSTANCE;
    }

    /** The invoice with its lines in line order, or null when there is none. */
    public CHSC_INVOICE getInvoice(UserContext context, String strSiteID, int nInvoiceID) throws SQLException {
        HashMap<String, Object> hmRow = Rows.first(context.getAnyConnection(),
                "SELECT * FROM INVOICES WHERE SITEID = ? AND INVOICEID = ?", strSiteID, nInvoiceID);
        // When there is no header, the line query never runs.
        if (hmRow == null) {
            return null;
        }
        ArrayList<CHSC_INVOICELINE> alLines = new ArrayList<>();
        // Lines come in LINENUMBER order, and an invoice with none gets an empty list.
        for (HashMap<String, Object> hmLine : Rows.select(context.getAnyConnection(),
                "SELECT * FROM INVOICELINES WHERE SITEID = ? AND INVOICEID = ? ORDER BY LINENUMBER", strSiteID, nInvoiceID)) {
            alLines.add(new CHSC_INVOICELINE(hmLine));
        }
        return new CHSC_INVOICE(hmRow, alLines);
    }
}
