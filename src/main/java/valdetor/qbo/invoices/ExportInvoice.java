/*
 * Exports one invoice from the desktop. An invoice that is neither buy nor credit is converted
 * into a request body by Invoice and sent through the user's cached QboApi. On success, the
 * request and response JSON are saved as two invoice attachments. Each result, except a skipped
 * invoice, is shown in a dialog, and the method returns whether the API accepted the invoice.
 */
package valdetor.qbo.invoices;

import ingen.oasis.swing.attachments.IAttachment;

import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_INVOICE_ATTACHMENTS;
import istad.swing.Message;
import istad.util.Debug;

import java.sql.SQLException;

import valdetor.json.JObject;
import valdetor.qbo.QboApi;
import valdetor.qbo.QboException;
import valdetor.qbo.models.Invoice;

public class ExportInvoice {
    public static boolean sendInvoice(UserContext context, CHSC_INVOICE inv) {
        boolean bSent = false;

        try {
            // Buy and credit invoices are skipped without a message and give false.
            if (!inv.isBuy() && !inv.isCredit()) {
                Invoice qboInv = new Invoice(context, inv);
                JObject joRequest = qboInv.getRequestBody();
                String strResponse = QboApi.getInstance(context).sendInvoice(context, joRequest);
                // Null means the API answered with a non-200 status.
                if (strResponse != null) {
                    bSent = true;
                    Message.msg(null, "Invoice Exported", "Invoice exported to QuickBooks Online.");
                    // bSent is already true here, so attachment errors do not change the return
                    // value.
                    saveAttachments(context, inv, joRequest, new JObject(strResponse));
                } else {
                    Message.msg(null, "Error exporting to QuickBooks Online", "QuickBooks Online did not accept the invoice. Please try again.");
                }
            }

        } catch (QboException e) {
            try {
                // After reauthorization the invoice is not resent, and the method returns false.
                if (e.getType() == QboException.QboExceptionType.REAUTHORIZATION_NEEDED) {
                    // The browser authorization must run again before the next export.
                    QboApi.getInstance(context).reauthorizeDesktop(context, true);
                } else {
                    Message.msg(null, "Failed to export invoice", "Cannot export to QuickBooks Online: " + e.getType());
                }
            } catch (Exception ex) {
                // Errors raised while reauthorizing are also shown to the user.
                Message.msg(null, "Failed to export invoice", ex);
            }
        } catch (Exception ex) {
            Message.msg(null, "Failed to export invoice", ex);
        }
        return bSent;
    }

    /**
     * Both attachments are built before either is saved. Only SQLException is caught here, so a
     * ClassCastException or any other runtime error reaches sendInvoice's general catch. That
     * catch shows a failure dialog even though the invoice was sent.
     */
    private static void saveAttachments(UserContext context, CHSC_INVOICE inv, JObject joRequest, JObject joResponse) {
        try {
            // Save request and response to invoice attachment
            IAttachment attRequest = inv.newAttachment(context);
            attRequest.setDescription("Export Request to QuickBooksOnline");
            attRequest.setFileName("QBORequest.json");
            // The JSON text is stored using the platform default charset.
            attRequest.setAttachment(joRequest.getJSON().getBytes());

            IAttachment attResponse = inv.newAttachment(context);
            attResponse.setDescription("Export Response from QuickBooksOnline");
            attResponse.setFileName("QBOResponse.json");
            attResponse.setAttachment(joResponse.getJSON().getBytes());

            ((CHSC_INVOICE_ATTACHMENTS) attRequest).save(context.getAnyConnection());
            ((CHSC_INVOICE_ATTACHMENTS) attResponse).save(context.getAnyConnection());
        } catch (SQLException ex) {
            Debug.log(ex);
        }
    }

}
