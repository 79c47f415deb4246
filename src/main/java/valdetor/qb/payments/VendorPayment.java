/*
 * Builds the QuickBooks CheckAdd request that pays a vendor's bills. The constructor copies the
 * check date and number, resolves the manufacturer name as the vendor name, and makes one bill
 * entry for each payment line that has an invoice. getXML runs setupQuickbooks first. Setup
 * validates the vendor and check number, makes sure the vendor exists through queryAndAdd, looks
 * up each bill's transaction ID and asks the user for the account the check is drawn on. Only then
 * are the payee, account, date, reference and bill applications joined and wrapped.
 */
package valdetor.qb.payments;

import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_PAYMENT;
import istad.chs.payments.CHSC_PAYMENTLINK;
import istad.chs.supervisor.CHSC_MANUFACTURERS_Factory;
import istad.swing.Message;
import istad.swing.Question;
import istad.util.Debug;
import istad.util.StringExtras;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import valdetor.qb.QBConnection;
import valdetor.qb.QBTools;
import valdetor.qb.common.Vendor;

public class VendorPayment
{

    private UserContext context;
    private CHSC_PAYMENT payment;
    /**
     * Filled by setupQuickbooks from the account dialog and read by getXML in the same call.
     */
    private String strAccount;
    private Vendor vendor;
    String strCheckNumber;
    Date dtCheckDate;
    ArrayList<PaymentInvoice> alInvoices;
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    public VendorPayment(UserContext context, CHSC_PAYMENT payment) throws SQLException
    {
        this.context = context;
        this.payment = payment;
        setValues();
    }

    public void setValues() throws SQLException
    {
        dtCheckDate = payment.getCheckDate();
        strCheckNumber = payment.getCheckNumber();
        // Starts from the manufacturer ID so the vendor name falls back to it when the name lookup
        // returns null or throws.
        String strVendorName = payment.getManufacturerID();
        try
        {
            strVendorName = CHSC_MANUFACTURERS_Factory.getInstance().getManufacturerName(context, strVendorName);
            if (strVendorName == null)
                strVendorName = payment.getManufacturerID();
        }
        catch (Exception ex)
        {
            // On an exception strVendorName still holds the ID, since the failed assignment never
            // completed.
            Debug.log(ex);
        }
        vendor = new Vendor(strVendorName);
        alInvoices = new ArrayList<PaymentInvoice>();
        // Lines without a loadable invoice are skipped; the rest are typed TYPE_BILL, so their XML
        // uses ApplyCheckToTxnAdd with Amount.
        for (int n = 0; n < payment.getRowCount(); n++)
        {
            CHSC_PAYMENTLINK link = payment.getLine(n);
            if (link != null)
            {
                CHSC_INVOICE inv = payment.getLine(n).getInvoice(context);
                if (inv != null)
                {
                    alInvoices.add(new PaymentInvoice(PaymentInvoice.TYPE_BILL, inv.getInvoiceNumber(), link.getAmountPaid()));
                }
            }
        }
    }

	/**
	 * Unlike the customer path, it also rejects check numbers longer than 20 characters and ends
	 * with account selection.
	 */
	public boolean setupQuickbooks(QBConnection qbConn) throws Exception
    {
        boolean bSetup = false;
        
        //check the vendor and check number
        if (vendor.isBlank())
            Message.msg(null, "Error exporting to Quickbooks", "The vendor information is blank or missing the vendor name. Please correct this and try again.");
        else if (StringExtras.isBlankNULL(strCheckNumber))
            Message.msg(null, "Error exporting to Quickbooks", "The Check number is missing (did you save the payment?)");
        else if (strCheckNumber.length() > 20)
            Message.msg(null, "Error exporting to Quickbooks", "The Check number is too long for Quickbooks (Maximum characters allowed: 20).");
        else if (vendor.queryAndAdd(qbConn))
        {
            int nTotal = alInvoices.size();
            int nFound = 0;
            for (PaymentInvoice inv : alInvoices)
            {
                if (inv.locateTransaction(qbConn))
                {
                    nFound++;
                }
            }
            if (nFound == nTotal)
            {
                bSetup = true;
            } 
			else
            {
                // With 4 bills and 1 found, the prompt asks about 3 missing; only Yes continues.
                String strRes = Question.question(null, "Missing Invoices",
                        (nTotal - nFound) + " invoices on this payment could not be found in the QuickBooks database. "
                        + "If you continue, not all transactions will be marked as paid. "
                        + "Would you like to continue? ", "Yes", "No");
                if (strRes != null && strRes.equals("Yes"))
                {
                    bSetup = true;
                }
            }
        }
        // The account dialog appears only after every check passes; cancelling it, or having no
        // accounts, turns the whole setup into false.
        if (bSetup)
        {
            strAccount = SelectAccountDialog.getAccount(null, qbConn);
            if (strAccount == null)
                bSetup = false;
        }
        
        return bSetup;
    }

    
	/**
	 * Returns null when setup fails or is declined, and sendPayment then reports that the export
	 * could not run.
	 */
	public String getXML(QBConnection qbConn) throws Exception
    {
        String strXML = "";
        boolean bContinue = false;
        bContinue = setupQuickbooks(qbConn);

        if (bContinue)
        {
            // The vendor type is set to PayeeEntity just before its XML is produced, so the vendor
            // is written as the check's payee.
            vendor.setType("PayeeEntity");
            strXML += vendor.getXML();
            if (strAccount != null)
                strXML += "<AccountRef><FullName>" + QBTools.escapeXML(strAccount) + "</FullName></AccountRef>";
            if (dtCheckDate != null)
            {
                strXML += "<TxnDate>" + format.format(dtCheckDate) + "</TxnDate>";
            }
            if (!StringExtras.isBlankNULL(strCheckNumber))
            {
                strXML += "<RefNumber>" + QBTools.escapeXML(strCheckNumber) + "</RefNumber>";
            }
            // Bills that were not located add nothing; unlike the customer request, no TotalAmount
            // element is sent.
            for (PaymentInvoice inv : alInvoices)
            {
                strXML += inv.getXML();
            }
            return QBTools.wrap(strXML, "CheckAdd");
        } 
        return null;
    }
}
