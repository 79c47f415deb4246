/*
 * Stores invoice attachments under the owner type INVOICE, keyed by site and invoice ID.
 */
package istad.chs.payments;

import ingen.oasis.swing.attachments.Attachment;

/**
 * An attachment of an invoice.
 */
public class CHSC_INVOICE_ATTACHMENTS extends Attachment {

    public CHSC_INVOICE_ATTACHMENTS(String strSiteID, int nInvoiceID) {
        super("INVOICE", strSiteID, nInvoiceID);
    }
}
