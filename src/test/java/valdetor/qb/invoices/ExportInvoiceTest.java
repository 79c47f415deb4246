/*
 * Tests invoice export to QuickBooks against the company data reloaded before each test. Each test
 * queues the answers a user would give, runs one or more exports, and then checks three things:
 * the titles and texts of the dialogs shown, the request and response saved as attachments on the
 * invoice, and what QuickBooks holds afterwards, queried through TestCompany.qb. Preferences and
 * rows are changed between exports within a test to reach different paths. Invoice 30 exports as a
 * sale and invoice 31 as a bill.
 */
package valdetor.qb.invoices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jacob.com.ComFailException;

import istad.chs.UserContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qbxmlrp2.RequestProcessor;
import valdetor.TestCompany;
import valdetor.User;
import valdetor.qb.QBConnection;

class ExportInvoiceTest {
    UserContext context;

    @BeforeEach
    void setUp() throws Exception {
        // The reset empties both the database and QuickBooks, so customers, items and attachments
        // from an earlier test cannot change the dialogs a test expects.
        context = TestCompany.reset();
    }

    /** The request saved with the invoice's last export. */
    static String lastRequest(int nInvoiceID) throws Exception {
        List<String> al = TestCompany.attachments("INVOICE", nInvoiceID);
        // Each successful export saves two attachments, the request and then the response, in
        // ATTACHMENTID order, so the second-to-last one is the latest request; this throws if
        // there are fewer than two.
        return al.get(al.size() - 2);
    }

    /** Exports the invoice as the user answers its dialogs. */
    boolean export(int nInvoiceID, User user) throws Exception {
        // Closing the user when the export returns or throws stops its watcher, so it cannot
        // answer dialogs of a later export; a closed User is not reused.
        try (user) {
            return ExportInvoice.sendInvoice(context, TestCompany.invoice(nInvoiceID));
        }
    }

    @Test
    void mainExportsTheSaleInvoiceAfterAutoCreate() throws Exception {
        // The first answer handles the unknown-customer dialog by auto-creating the customer, and
        // the second confirms the result dialog.
        try (User user = User.answering("Auto-Create", "OK")) {
            ExportInvoice.main(new String[0]);
            assertEquals(List.of("Customer Not In QuickBooks", "Invoice Exported"), user.titles);
            assertTrue(user.texts.get(1).matches("(?s)Invoice exported to QuickBooks:\\s+Transaction ID: \\d+-\\d+"));
        }
        List<String> al = TestCompany.attachments("INVOICE", 30);
        // A single successful export leaves exactly two attachments: the request and the response.
        assertEquals(2, al.size());
        assertTrue(al.get(0).startsWith("QBXMLRequest.xml: "));
        // The request names the customer and carries the reference number, both addresses, the PO
        // number and three lines (material, freight, tax), each under its item with its quantity
        // and amount.
        assertTrue(al.get(0).contains("<InvoiceAdd><CustomerRef><FullName>Lakeside Optical Supply</FullName></CustomerRef>"
                + "<TxnDate>2026-11-20</TxnDate><RefNumber>INV-1030</RefNumber><BillAddress><Addr1>Lakeside Optical Supply</Addr1>"
                + "<Addr2>12 Harbor Rd</Addr2><Addr3>Suite 4</Addr3><City>Portland</City><State>ME</State><PostalCode>04101</PostalCode>"
                + "</BillAddress><ShipAddress><Addr1>Lakeside Optical Supply</Addr1><Addr2>80 Dock St</Addr2><City>Portland</City>"
                + "<State>ME</State><PostalCode>04102</PostalCode></ShipAddress><PONumber>PO-7781</PONumber>"
                + "<InvoiceLineAdd><ItemRef><FullName>OASIS-MATERIAL</FullName></ItemRef><Desc>NW-4410</Desc><Quantity>3</Quantity><Amount>360.00</Amount></InvoiceLineAdd>"
                + "<InvoiceLineAdd><ItemRef><FullName>OASIS-FREIGHT</FullName></ItemRef><Desc>FREIGHT</Desc><Quantity>1</Quantity><Amount>25.00</Amount></InvoiceLineAdd>"
                + "<InvoiceLineAdd><ItemRef><FullName>OASIS-TAX</FullName></ItemRef><Desc>TAX</Desc><Quantity>1</Quantity><Amount>19.80</Amount></InvoiceLineAdd>"
                + "</InvoiceAdd>"));
        // The response total is 360.00 + 25.00 + 19.80 = 404.80, the sum of the three line
        // amounts.
        assertTrue(al.get(1).startsWith("QBXMLReqsponse.xml: ") && al.get(1).contains("<TotalAmount>404.80</TotalAmount>"));
        // the items and the Sales account were set up before
        String strItems = TestCompany.qb("<ItemNonInventoryQueryRq/><AccountQueryRq><FullName>Sales</FullName></AccountQueryRq>");
        // The export creates the items and the Sales account in QuickBooks itself, so all four
        // names appear in the query response.
        assertTrue(strItems.contains("<Name>OASIS-MATERIAL</Name>") && strItems.contains("<Name>OASIS-TAX</Name>")
                && strItems.contains("<Name>OASIS-FREIGHT</Name>") && strItems.contains("<Name>Sales</Name>"));
    }

    @Test
    void buyInvoiceExportsAsBillUnderTheManufacturersNameElseItsID() throws Exception {
        User user = User.answering("Auto-Create", "OK");
        // Invoice 31 is a purchase, so it goes out as a bill to a vendor named after the
        // manufacturer, with 210.00 + 15.00 in two lines and no tax line.
        assertTrue(export(31, user));
        assertEquals(List.of("Vendor Not In QuickBooks", "Bill Exported"), user.titles);
        assertTrue(lastRequest(31).contains("<BillAdd><VendorRef><FullName>Northwind Frames</FullName></VendorRef>"
                + "<TxnDate>2026-11-18</TxnDate><RefNumber>B-5521</RefNumber>"
                + "<ItemLineAdd><ItemRef><FullName>OASIS-MATERIAL</FullName></ItemRef><Desc>NW-4410</Desc><Quantity>3</Quantity><Amount>210.00</Amount></ItemLineAdd>"
                + "<ItemLineAdd><ItemRef><FullName>OASIS-FREIGHT</FullName></ItemRef><Desc>FREIGHT</Desc><Quantity>1</Quantity><Amount>15.00</Amount></ItemLineAdd>"
                + "</BillAdd>"));

        // With the manufacturer name cleared, the vendor is named by the manufacturer's ID
        // instead; a fresh User is needed because the first one was closed.
        TestCompany.sql("UPDATE MANUFACTURERS SET NAME = NULL");
        assertTrue(export(31, User.answering("Auto-Create", "OK")));
        assertTrue(lastRequest(31).contains("<VendorRef><FullName>M200</FullName></VendorRef>"));
    }

    @Test
    void creditExportsAsCreditMemoWithNegatedLines() throws Exception {
        // Turning the sale invoice into a credit routes it through the credit-memo path.
        TestCompany.sql("UPDATE INVOICES SET INVOICETYPE = 'CREDIT' WHERE INVOICEID = 30");
        User user = User.answering("Auto-Create", "OK");
        assertTrue(export(30, user));
        assertEquals(List.of("Customer Not In QuickBooks", "Credit Memo Exported"), user.titles);
        String strRequest = lastRequest(30);
        assertTrue(strRequest.contains("<CreditMemoAdd><CustomerRef><FullName>Lakeside Optical Supply</FullName></CustomerRef>"));
        // Every amount is negated, but the quantity is negated only on the material line (-3);
        // freight and tax keep quantity 1.
        assertTrue(strRequest.contains("<CreditMemoLineAdd><ItemRef><FullName>OASIS-MATERIAL</FullName></ItemRef><Desc>NW-4410</Desc><Quantity>-3</Quantity><Amount>-360.00</Amount></CreditMemoLineAdd>"
                + "<CreditMemoLineAdd><ItemRef><FullName>OASIS-FREIGHT</FullName></ItemRef><Desc>FREIGHT</Desc><Quantity>1</Quantity><Amount>-25.00</Amount></CreditMemoLineAdd>"
                + "<CreditMemoLineAdd><ItemRef><FullName>OASIS-TAX</FullName></ItemRef><Desc>TAX</Desc><Quantity>1</Quantity><Amount>-19.80</Amount></CreditMemoLineAdd>"
                + "</CreditMemoAdd>"));
    }

    @Test
    void depositSplitsIntoMaterialAndTaxOnlyUnderExportTax() throws Exception {
        // Adds a deposit line of 500.00 to invoice 30, which already has material, freight and tax
        // lines.
        TestCompany.sql("INSERT INTO INVOICELINES (SITEID, INVOICEID, LINENUMBER, LINETYPE, PARTNUMBER, DESCRIPTION, QUANTITY, TOTALPRICE)"
                + " VALUES ('SPDB', 30, 5, 'DEPOSIT', 'DEP', 'Deposit', 1, 500.00)");
        // With tax export on, the deposit is split between material and tax with quantity 0: 500 ×
        // 360.00 / 379.80 = 473.93 and 500 × 19.80 / 379.80 = 26.07, which add back to 500.00.
        assertTrue(export(30, User.answering("Auto-Create", "OK")));
        // 500 in the ratio of material 360.00 to tax 19.80
        assertTrue(lastRequest(30).contains("<InvoiceLineAdd><ItemRef><FullName>OASIS-MATERIAL</FullName></ItemRef><Desc>DEP</Desc><Quantity>0</Quantity><Amount>473.93</Amount></InvoiceLineAdd>"
                + "<InvoiceLineAdd><ItemRef><FullName>OASIS-TAX</FullName></ItemRef><Desc>DEP</Desc><Quantity>0</Quantity><Amount>26.07</Amount></InvoiceLineAdd>"));

        // With tax export off, the whole 500.00 goes to material with quantity 1 and no tax item
        // appears. Only "OK" is queued because the first export already created the customer.
        TestCompany.preference("QB_ExportTax", false);
        assertTrue(export(30, User.answering("OK")));
        String strRequest = lastRequest(30);
        assertTrue(strRequest.contains("<InvoiceLineAdd><ItemRef><FullName>OASIS-MATERIAL</FullName></ItemRef><Desc>DEP</Desc><Quantity>1</Quantity><Amount>500.00</Amount></InvoiceLineAdd>"));
        assertFalse(strRequest.contains("OASIS-TAX"));
    }

    @Test
    void productTypesGetTheirOwnItems() throws Exception {
        // With product types on, the material line uses an item named after the manufacturer's
        // product type, and that item is created in QuickBooks.
        TestCompany.preference("QB_USE_PRODUCT_TYPES", true);
        assertTrue(export(30, User.answering("Auto-Create", "OK")));
        assertTrue(lastRequest(30).contains("<ItemRef><FullName>OASIS-FRAMES</FullName></ItemRef><Desc>NW-4410</Desc>"));
        // Status 0 on the query shows that the item now exists.
        assertTrue(TestCompany.qb("<ItemNonInventoryQueryRq><FullName>OASIS-FRAMES</FullName></ItemNonInventoryQueryRq>")
                .contains("statusCode=\"0\""));
    }

    @Test
    void catalogNumbersMustBeQuickBooksItems() throws Exception {
        // With catalog numbers on, the part number itself is the item. QuickBooks lacks that item,
        // so the export fails with status 3140, and a failed export saves no attachments.
        TestCompany.preference("QB_ITEM_IS_CATALOG", true);
        User user = User.answering("Auto-Create", "OK");
        assertFalse(export(30, user));
        assertEquals(List.of("Customer Not In QuickBooks", "Error exporting to QuickBooks"), user.titles);
        assertTrue(user.texts.get(1).contains("Status: 3140") && user.texts.get(1).contains("ItemNonInventory &quot;NW-4410&quot;"));
        assertTrue(TestCompany.attachments("INVOICE", 30).isEmpty());

        // Adds items named after each line's part number, so the next export finds every item it
        // references.
        TestCompany.qb("<ItemNonInventoryAddRq><ItemNonInventoryAdd><Name>NW-4410</Name></ItemNonInventoryAdd></ItemNonInventoryAddRq>"
                + "<ItemNonInventoryAddRq><ItemNonInventoryAdd><Name>FREIGHT</Name></ItemNonInventoryAdd></ItemNonInventoryAddRq>"
                + "<ItemNonInventoryAddRq><ItemNonInventoryAdd><Name>TAX</Name></ItemNonInventoryAdd></ItemNonInventoryAddRq>");
        // Only "OK" is needed because the failed export above had already created the customer.
        assertTrue(export(30, User.answering("OK")));
        // Under catalog numbers, the line description carries the invoice line's description
        // instead of the part number.
        assertTrue(lastRequest(30).contains("<InvoiceLineAdd><ItemRef><FullName>NW-4410</FullName></ItemRef><Desc>Titanium frame, black</Desc>"));

        // a bill whose item QuickBooks lacks gets the catalog advice
        TestCompany.preference("QB_USE_PRODUCT_TYPES", true);
        // Setting every manufacturer's product type makes the bill's item name one that QuickBooks
        // lacks, which triggers the status-3140 message with its catalog advice.
        TestCompany.sql("UPDATE MANUFACTURERS SET PRODUCTTYPE = 'LENSES'");
        user = User.answering("Auto-Create", "OK");
        assertFalse(export(31, user));
        assertTrue(user.texts.get(1).contains("Status: 3140\nThis error indicates that you have opted to export catalog numbers"));
    }

    @Test
    void searchQuickBooksUsesTheSelectedCompany() throws Exception {
        // Adds two customers, of which only the first contains "optical"; the expected single row
        // shows the search ignores case.
        TestCompany.qb("<CustomerAddRq><CustomerAdd><Name>Lakeside Optical, Inc.</Name></CustomerAdd></CustomerAddRq>"
                + "<CustomerAddRq><CustomerAdd><Name>Harbor Eyewear</Name></CustomerAdd></CustomerAddRq>");
        List<String> alRows = new CopyOnWriteArrayList<>();
        Consumer<JDialog> search = dlg -> {
            // Each of these is the first component of its type in the dialog, found depth-first.
            JTable table = User.find(dlg, JTable.class, t -> true);
            JTextField txt = User.find(dlg, JTextField.class, t -> true);
            User.onScreen(() -> {
                txt.requestFocusInWindow();
                txt.setText("OPTICAL");
            });
            User.click(dlg, "Search");
            // Polls for up to 100 × 50 ms = 5 s until the search fills the table.
            for (int i = 0; i < 100 && table.getRowCount() == 0; i++) {
                User.pause(50);
            }
            for (int nRow = 0; nRow < table.getRowCount(); nRow++) {
                // Records columns 0 and 2 of each row, joined by "|", for the assertion after the
                // export.
                alRows.add(table.getValueAt(nRow, 0) + "|" + table.getValueAt(nRow, 2));
            }
            // a click on the row moves the focus from the search field to the table
            User.onScreen(() -> {
                // Focus and selection change on the Swing thread, as a mouse click would make
                // them.
                table.requestFocusInWindow();
                table.setRowSelectionInterval(0, 0);
            });
            // The pause lets the selection settle before it is read back.
            User.pause(500);
            // Cancels if the selection did not take, so a failed selection shows up as a failed
            // export rather than a hang.
            User.click(dlg, table.getSelectedRow() == 0 ? "Use Selected" : "Cancel");
        };
        // The unknown-customer dialog gets "Search QuickBooks", the search dialog gets the
        // consumer above, and the result dialog gets "OK".
        User user = User.answering("Search QuickBooks", search, "OK");
        assertTrue(export(30, user));
        assertEquals(List.of("Customer Not In QuickBooks", "Search QuickBooks Company", "Invoice Exported"), user.titles);
        assertEquals(List.of("Lakeside Optical, Inc.|Lakeside Optical, Inc."), alRows);
        // The export uses the customer picked in the search, not the invoice's bill-to name.
        assertTrue(lastRequest(30).contains("<CustomerRef><FullName>Lakeside Optical, Inc.</FullName></CustomerRef>"));
    }

    @Test
    void enterManuallyAbortsTheExport() throws Exception {
        // Choosing to enter the customer manually ends with a "Cannot Export" dialog and a false
        // result.
        User user = User.answering("Enter Manually", "OK");
        assertFalse(export(30, user));
        assertEquals(List.of("Customer Not In QuickBooks", "Cannot Export"), user.titles);
        // Status 1 on the customer query shows that QuickBooks still has no customers, so nothing
        // was created.
        assertTrue(TestCompany.qb("<CustomerQueryRq/>").contains("statusCode=\"1\""));
    }

    @Test
    void blankCustomerOrBlankOrLongInvoiceNumberStopsTheExport() throws Exception {
        // A bill name of a single space counts as blank and stops the export before anything is
        // sent.
        TestCompany.sql("UPDATE INVOICES SET BILLNAME = ' ' WHERE INVOICEID = 30");
        User user = User.answering("OK", "OK");
        assertFalse(export(30, user));
        assertEquals(List.of("Error exporting to Quickbooks", "Cannot Export"), user.titles);
        assertTrue(user.texts.get(0).startsWith("The Bill To information is blank"));

        // Restores the bill name so that only the missing invoice number is at fault.
        TestCompany.sql("UPDATE INVOICES SET BILLNAME = 'Lakeside Optical Supply', INVOICENUMBER = NULL WHERE INVOICEID = 30");
        user = User.answering("OK", "OK");
        assertFalse(export(30, user));
        assertEquals("The Invoice number is missing (did you save the invoice?)", user.texts.get(0));

        // This reference number is rejected as too long. The query afterwards returns status 1,
        // showing no bill with that number reached QuickBooks.
        TestCompany.sql("UPDATE INVOICES SET INVOICENUMBER = 'B-5521-00001' WHERE INVOICEID = 31");
        user = User.answering("OK", "OK");
        assertFalse(export(31, user));
        assertEquals(List.of("Error exporting to Quickbooks", "Cannot Export"), user.titles);
        assertTrue(user.texts.get(0).startsWith("The Invoice number is too long"));
        assertTrue(TestCompany.qb("<BillQueryRq><RefNumber>B-5521-00001</RefNumber></BillQueryRq>").contains("statusCode=\"1\""));
    }

    @Test
    void quickBooksNotRunningIsReportedAndTheConnectionOpensOnceItRuns() throws Exception {
        // With the flag off, the request processor behaves as if QuickBooks were not running, and
        // the export reports that it could not start it.
        RequestProcessor.bRunning = false;
        User user = User.answering("OK");
        assertFalse(export(30, user));
        assertEquals(List.of("Failed to export invoice"), user.titles);
        assertEquals("Could not start QuickBooks.", user.texts.get(0));

        QBConnection qbConn = new QBConnection();
        String strXML = "<?xml version=\"1.0\"?><?qbxml version=\"3.0\"?><QBXML><QBXMLMsgsRq onError=\"stopOnError\">"
                + "<CustomerQueryRq/></QBXMLMsgsRq></QBXML>";
        // The same connection fails while QuickBooks is down and succeeds once the flag is back
        // on, so a failed dispatch does not leave the connection unusable.
        assertThrows(ComFailException.class, () -> qbConn.dispatch(strXML));
        RequestProcessor.bRunning = true;
        assertTrue(qbConn.dispatch(strXML).contains("<CustomerQueryRs"));
        qbConn.close();
    }
}
