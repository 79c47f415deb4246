/*
 * Wraps one PAYMENTS row, keyed by column label, together with its links to paid invoices, both
 * built by CHSC_PAYMENT_Factory. Getters read columns straight from the map. newAttachment keys a
 * new attachment by the payment's site and ID.
 */
package istad.chs.payments;

import ingen.oasis.swing.attachments.IAttachment;

import istad.chs.UserContext;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A payment and the invoices it pays. PAYMENTTYPE is SELL (received from a distributor) or VENDOR
 * (paid to a manufacturer).
 */
public class CHSC_PAYMENT {
    private final HashMap<String, Object> hmRow;
    private final List<CHSC_PAYMENTLINK> alLinks;

    CHSC_PAYMENT(HashMap<String, Object> hmRow, List<CHSC_PAYMENTLINK> alLinks) {
        this.hmRow = hmRow;
        this.alLinks = alLinks;
    }

    /**
     * A type other than SELL or VENDOR, or a null one, makes both isSell and isVendorPayment
     * false.
     */
    public boolean isSell() {
        return "SELL".equals(hmRow.get("PAYMENTTYPE"));
    }

    public boolean isVendorPayment() {
        return "VENDOR".equals(hmRow.get("PAYMENTTYPE"));
    }

    public String getCheckNumber() {
        return (String) hmRow.get("CHECKNUMBER");
    }

    public Date getCheckDate() {
        return (Date) hmRow.get("CHECKDATE");
    }

    public BigDecimal getCheckAmount() {
        return (BigDecimal) hmRow.get("CHECKAMOUNT");
    }

    public String getDistributorID() {
        return (String) hmRow.get("DISTRIBUTORID");
    }

    public String getManufacturerID() {
        return (String) hmRow.get("MANUFACTURERID");
    }

    public int getRowCount() {
        return alLinks.size();
    }

    /**
     * nRow counts from 0 up to getRowCount() - 1, in LINENUMBER order.
     */
    public CHSC_PAYMENTLINK getLine(int nRow) {
        return alLinks.get(nRow);
    }

    /** A new, unsaved attachment of this payment. */
    public IAttachment newAttachment(UserContext context) {
        // PAYMENTID must be present, because it is unboxed to the int ID. The attachment stays
        // unsaved until its save is called.
        return new CHSC_PAYMENT_ATTACHMENTS((String) hmRow.get("SITEID"), (Integer) hmRow.get("PAYMENTID"));
    }
}
