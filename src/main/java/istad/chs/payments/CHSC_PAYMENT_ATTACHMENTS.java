/*
 * Stores payment attachments under the owner type PAYMENT, keyed by site and payment ID.
 */
package istad.chs.payments;

import ingen.oasis.swing.attachments.Attachment;

/**
 * An attachment of a payment.
 */
public class CHSC_PAYMENT_ATTACHMENTS extends Attachment {

    public CHSC_PAYMENT_ATTACHMENTS(String strSiteID, int nPaymentID) {
        super("PAYMENT", strSiteID, nPaymentID);
    }
}
