/*
 * Tests payment export to QuickBooks on the company data reloaded before each test. Each payment
 * needs its invoice exported first, so a helper exports the invoice and reads its TxnID from the
 * saved response. That TxnID is then matched in the payment request. A customer payment becomes a
 * received payment applied to its invoices, and a vendor payment becomes a check drawn on an
 * account the user picks. The remaining tests cover invoices QuickBooks lacks, a cancelled account
 * choice and a missing check number.
 */
package valdetor.qb.payments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import istad.chs.UserContext;
import istad.chs.payments.CHSC_PAYMENT_Factory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valdetor.TestCompany;
import valdetor.User;
import valdetor.qb.QBResponse;
import valdetor.qb.invoices.ExportInvoice;

class ExportPaymentTest {
    UserContext context;

    @BeforeEach
    void setUp() throws Exception {
        context = TestCompany.reset();
    }

    /** Exports the invoice to QuickBooks and gives its TxnID there. */
    String exportInvoice(int nInvoiceID) throws Exception {
        // Auto-creates the customer or vendor and confirms, so a later payment export meets no
        // unknown-party dialog.
        try (User user = User.answering("Auto-Create", "OK")) {
            assertTrue(ExportInvoice.sendInvoice(context, TestCompany.invoice(nInvoiceID)));
        }
        // The second attachment is the response; the lazy pattern strips the file-name prefix up
        // to the first ": ", leaving the XML from which the TxnID is read.
        return QBResponse.getValue(TestCompany.attachments("INVOICE", nInvoiceID).get(1).replaceFirst("^.*?: ", ""), "TxnID");
    }

    boolean export(int nPaymentID, User user) throws Exception {
        try (user) {
            // The payment is read from the database on each call, so row changes made between
            // exports take effect.
            return ExportPayment.sendPayment(context, CHSC_PAYMENT_Factory.getInstance().getPayment(context, "SPDB", nPaymentID));
        }
    }

    @Test
    void customerPaymentIsAppliedToItsInvoices() throws Exception {
        String strTxnID = exportInvoice(30);
        User user = User.answering("OK");
        // Payment 1 pays invoice 30; only the result dialog shows, because exporting the invoice
        // created the customer.
        assertTrue(export(1, user));
        assertEquals(List.of("Payment Exported"), user.titles);
        assertTrue(user.texts.get(0).matches("(?s)Payment exported to QuickBooks:\\s+Transaction ID: \\d+-\\d+"));
        List<String> al = TestCompany.attachments("PAYMENT", 1);
        assertEquals(2, al.size());
        // The whole 404.80 is applied to the TxnID that QuickBooks gave the exported invoice.
        assertTrue(al.get(0).contains("<ReceivePaymentAdd><CustomerRef><FullName>Lakeside Optical Supply</FullName></CustomerRef>"
                + "<TxnDate>2026-12-01</TxnDate><RefNumber>10452</RefNumber><TotalAmount>404.80</TotalAmount>"
                + "<AppliedToTxnAdd><TxnID>" + strTxnID + "</TxnID><PaymentAmount>404.80</PaymentAmount></AppliedToTxnAdd>"
                + "</ReceivePaymentAdd>"));
        assertTrue(al.get(1).startsWith("QBXMLReqsponse.xml: ") && al.get(1).contains("<ReceivePaymentRet>"));
    }

    @Test
    void vendorPaymentIsACheckFromThePickedAccount() throws Exception {
        String strTxnID = exportInvoice(31);
        TestCompany.qb("<AccountAddRq><AccountAdd><Name>Checking</Name></AccountAdd></AccountAddRq>");
        List<Object> alAccounts = new CopyOnWriteArrayList<>();
        // Records every account offered in the combo box, selects Checking and confirms with
        // "Select".
        Consumer<JDialog> pick = dlg -> {
            JComboBox<?> cb = User.find(dlg, JComboBox.class, c -> true);
            for (int i = 0; i < cb.getItemCount(); i++) {
                alAccounts.add(cb.getItemAt(i));
            }
            User.onScreen(() -> cb.setSelectedItem("Checking"));
            User.click(dlg, "Select");
        };
        User user = User.answering(pick, "OK");
        assertTrue(export(2, user));
        assertEquals(List.of("Select QuickBooks Account", "Payment Exported"), user.titles);
        // Sales comes from the invoice export's auto-creation and Checking from the query just
        // above, in that order.
        assertEquals(List.of("Sales", "Checking"), alAccounts);
        List<String> al = TestCompany.attachments("PAYMENT", 2);
        // The check pays 225.00, the bill's 210.00 + 15.00, applied to the bill's TxnID.
        assertTrue(al.get(0).contains("<CheckAdd><PayeeEntityRef><FullName>Northwind Frames</FullName></PayeeEntityRef>"
                + "<AccountRef><FullName>Checking</FullName></AccountRef><TxnDate>2026-12-02</TxnDate><RefNumber>2231</RefNumber>"
                + "<ApplyCheckToTxnAdd><TxnID>" + strTxnID + "</TxnID><Amount>225.00</Amount></ApplyCheckToTxnAdd></CheckAdd>"));
        assertTrue(al.get(1).contains("<CheckRet>"));
    }

    @Test
    void missingInvoicesAskWhetherToGoOn() throws Exception {
        // No invoice was exported, so the customer is unknown; after auto-creating it, "No" to the
        // missing-invoice question ends the export.
        User user = User.answering("Auto-Create", "No", "OK");
        assertFalse(export(1, user));
        assertEquals(List.of("Customer Not In QuickBooks", "Missing Invoices", "Cannot Export"), user.titles);
        assertTrue(user.texts.get(1).startsWith("1 invoices on this payment could not be found"));

        // The customer created in the first attempt stays, so this time the first dialog is the
        // missing-invoice question.
        user = User.answering("Yes", "OK");
        assertTrue(export(1, user));
        assertEquals(List.of("Missing Invoices", "Payment Exported"), user.titles);
        // no line is applied for the invoice QuickBooks lacks
        assertTrue(TestCompany.attachments("PAYMENT", 1).get(0).contains("<TotalAmount>404.80</TotalAmount></ReceivePaymentAdd>"));
    }

    @Test
    void cancelledAccountOrBlankCheckNumberStopsTheExport() throws Exception {
        exportInvoice(31);
        // The cast makes the lambda a Consumer, so User runs it on the account dialog; clicking
        // Cancel there ends the export.
        User user = User.answering((Consumer<JDialog>) dlg -> User.click(dlg, "Cancel"), "OK");
        assertFalse(export(2, user));
        assertEquals(List.of("Select QuickBooks Account", "Cannot Export"), user.titles);

        // With no WHERE clause every payment loses its check number, including payment 1 used
        // next.
        TestCompany.sql("UPDATE PAYMENTS SET CHECKNUMBER = NULL");
        user = User.answering("OK", "OK");
        assertFalse(export(1, user));
        assertEquals(List.of("Error exporting to Quickbooks", "Cannot Export"), user.titles);
        assertEquals("The Check number is missing (did you save the payment?)", user.texts.get(0));
        // Neither failed export saved a request or response on either payment.
        assertTrue(TestCompany.attachments("PAYMENT", 1).isEmpty() && TestCompany.attachments("PAYMENT", 2).isEmpty());
    }
}
