/*
 * Builds the QuickBooks ReceivePaymentAdd request for a sell-side payment. The constructor copies
 * the check number, date and amount from the payment. It resolves the distributor's bill name as
 * the customer name and makes one invoice entry for each payment line that has an invoice. getXML
 * first runs setupQuickbooks, which validates the customer and check number, makes sure the
 * customer exists through queryAndAdd, and looks up each invoice's transaction ID. Only when setup
 * succeeds does it join the customer, date, reference, total and per-invoice XML. The lookups
 * store transaction IDs inside each PaymentInvoice, so setup must come before the invoice XML is
 * built.
 */
package valdetor.qb.payments;

import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_PAYMENT;
import istad.chs.payments.CHSC_PAYMENTLINK;
import istad.chs.supervisor.CHSC_DISTRIBUTORS;
import istad.chs.supervisor.CHSC_DISTRIBUTORS_Factory;
import istad.swing.Message;
import istad.swing.Question;
import istad.util.Debug;
import istad.util.StringExtras;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import valdetor.qb.QBConnection;
import valdetor.qb.QBTools;
import valdetor.qb.common.Customer;

public class CustomerPayment 
{
	private UserContext context;
	private CHSC_PAYMENT payment;
	private Customer customer;
	BigDecimal bdAmount;
	String strCheckNumber;
	Date dtCheckDate;
	BigDecimal bdCheckAmount;
	ArrayList<PaymentInvoice> alInvoices;
	/**
	 * Four-digit year, then two-digit month and day, zero padded, as TxnDate expects.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Always two decimals with no grouping: 1234.5 formats as 1234.50, and 0.5 as 0.50 because of
	 * the 0 before the point.
	 */
	DecimalFormat dFormat = new DecimalFormat("##########0.00"); 


	public CustomerPayment(UserContext context, CHSC_PAYMENT payment) throws SQLException
	{
		this.context =  context;
		this.payment = payment;
		setValues();
	}
	
	/**
	 * Rebuilds alInvoices from scratch, so calling it again drops any transaction IDs found by
	 * earlier lookups.
	 */
	public void setValues() throws SQLException
	{
		strCheckNumber = payment.getCheckNumber();
		dtCheckDate = payment.getCheckDate();
		bdCheckAmount = payment.getCheckAmount();
		// Starts from the distributor ID so the customer name falls back to it when the lookup
		// returns null or throws.
		String strDistName = payment.getDistributorID();
		try
		{
			CHSC_DISTRIBUTORS dist = CHSC_DISTRIBUTORS_Factory.getInstance().getDistributor(context, strDistName);
			if (dist != null)
				strDistName = dist.getBillName();
		}
		catch(Exception ex)
		{
			// A failed lookup is only logged; export continues with the raw distributor ID as the
			// customer name.
			Debug.log(ex);
		}

		customer = new Customer(strDistName);
		alInvoices = new ArrayList<PaymentInvoice>();
		// Lines whose link is null or whose invoice cannot be loaded are skipped, so they count
		// neither as found nor as missing.
		for(int n = 0; n < payment.getRowCount(); n++)
		{
			CHSC_PAYMENTLINK link = payment.getLine(n);
			if (link != null)
			{
				CHSC_INVOICE inv = payment.getLine(n).getInvoice(context);
				if (inv != null)
				{
					alInvoices.add(new PaymentInvoice(PaymentInvoice.TYPE_INVOICE, inv.getInvoiceNumber(), link.getAmountPaid()));
				}
			}
		}
	}
	
	
	/**
	 * Returns true only when the customer and check number are present, the customer is found or
	 * added, and either every invoice was located or the user chose Yes.
	 */
	public boolean setupQuickbooks(QBConnection qbConn) throws Exception
	{
		boolean bSetup = false;
		if (customer.isBlank())
			Message.msg(null, "Error exporting to Quickbooks", "The customer information is blank or missing the customer name. Please correct this and try again.");
		else if (StringExtras.isBlankNULL(strCheckNumber))
			Message.msg(null, "Error exporting to Quickbooks", "The Check number is missing (did you save the payment?)");
		else if (customer.queryAndAdd(qbConn))
		{
			int nTotal = alInvoices.size();
			int nFound = 0;
			for(PaymentInvoice inv : alInvoices)
			{
				// Sends one query per invoice and keeps its TxnID; every invoice is tried even
				// after a miss, so the missing count is complete.
				if (inv.locateTransaction(qbConn))
					nFound++;
			}
			if (nFound == nTotal)
				bSetup = true;
			else
			{
				// With 5 invoices and 3 found, the prompt reports 2 missing; any answer but Yes,
				// including a null from closing the prompt, leaves bSetup false.
				String strRes = Question.question(null, "Missing Invoices", 
					(nTotal - nFound) + " invoices on this payment could not be found in the QuickBooks database. "+
					"If you continue, not all transactions will be marked as paid. "+
					"Would you like to continue? ", "Yes", "No");
				if (strRes != null && strRes.equals("Yes"))
					bSetup = true;
			}
		}
		
		return bSetup;
	}
	
	
	/**
	 * Returns null when setup fails or the user declines; sendPayment then dispatches nothing.
	 */
	public String getXML(QBConnection qbConn) throws Exception
	{
		String strXML = "";
		boolean bContinue = false;

		bContinue = setupQuickbooks(qbConn);
		
		if (bContinue)
		{
			strXML += customer.getXML();

			// Date, reference and total are each left out when missing rather than sent empty.
			if (dtCheckDate != null)
				strXML += "<TxnDate>" + format.format(dtCheckDate) + "</TxnDate>";

			if (!StringExtras.isBlankNULL(strCheckNumber))
				strXML += "<RefNumber>" + QBTools.escapeXML(strCheckNumber) + "</RefNumber>";
			
			if (bdCheckAmount != null)
				strXML += "<TotalAmount>" + dFormat.format(bdCheckAmount) + "</TotalAmount>";
			
			// Invoices whose TxnID was not found add an empty string, so after a Yes the payment
			// is applied only to located invoices.
			for(PaymentInvoice inv : alInvoices)
				strXML += inv.getXML();
			
			return QBTools.wrap(strXML, "ReceivePaymentAdd");
		}
		else
			return null;
		
		
	}


}
