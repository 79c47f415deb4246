/*
 * Holds one invoice or bill that a payment is applied to: its type, reference number and amount
 * paid. locateTransaction queries QuickBooks by reference number, using the type to form the query
 * element name (InvoiceQueryRq or BillQueryRq), and keeps the returned TxnID. getXML uses that
 * TxnID for the application element, so the entry appears only after a successful
 * locateTransaction.
 */
package valdetor.qb.payments;

import istad.util.StringExtras;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import valdetor.qb.QBConnection;
import valdetor.qb.QBResponse;
import valdetor.qb.QBTools;
import valdetor.qb.QBVersion;

public class PaymentInvoice 
{
	/**
	 * The type value is spliced into the request and response element names, so it must match the
	 * QuickBooks query prefix.
	 */
	public static final String TYPE_INVOICE = "Invoice";
	public static final String TYPE_BILL = "Bill";
	
	private String strType;
	private String strInvoiceNumber;
	/**
	 * Null until locateTransaction gets an OK response; each OK response overwrites it.
	 */
	private String strTXN;
	private BigDecimal bdAmount;
	DecimalFormat dFormat = new DecimalFormat("##########0.00"); 
	
	
	public PaymentInvoice(	String strType,
							String strInvoiceNumber, 
							BigDecimal bdAmount)
	{
		this.strType = strType;
		this.strInvoiceNumber = strInvoiceNumber;
		this.bdAmount = bdAmount;
	}
	
	
	/**
	 * With no TxnID this emits nothing. Bills use Amount inside ApplyCheckToTxnAdd, and
	 * invoices use PaymentAmount inside AppliedToTxnAdd. For example, 25 becomes "25.00". The
	 * amount must be non-null once a TxnID is set.
	 */
	public String getXML()
	{
		String strXML = "";
		
		if (!StringExtras.isBlankNULL(strTXN))
		{
			strXML += "<TxnID>" + strTXN + "</TxnID>";
			if (strType.equals(TYPE_BILL))
				strXML += "<Amount>" + dFormat.format(bdAmount.doubleValue()) + "</Amount>";
			else
				strXML += "<PaymentAmount>" + dFormat.format(bdAmount.doubleValue()) + "</PaymentAmount>";

		}
		else
			return "";
		
		if (strType.equals(PaymentInvoice.TYPE_BILL))
			return "<ApplyCheckToTxnAdd>" + strXML + "</ApplyCheckToTxnAdd>";
		else
			return "<AppliedToTxnAdd>" + strXML + "</AppliedToTxnAdd>";

		
	}

	
//-------------------------------------------------------------------------------------------------
//	Locate Transactions
//-------------------------------------------------------------------------------------------------	

	public boolean locateTransaction(QBConnection qbConn) throws Exception
	{
		// With TYPE_INVOICE this builds an InvoiceQueryRq filtered by one escaped RefNumber;
		// onError stopOnError applies to this single request.
		String strXML =	"<?xml version=\"1.0\"?><?qbxml version=\"" + QBVersion.QB_VERSION + "\"?><QBXML><QBXMLMsgsRq onError=\"stopOnError\"><" + strType + "QueryRq  requestID=\"1\">"+
						"<RefNumber>" + QBTools.escapeXML(strInvoiceNumber) + "</RefNumber>"+
						"</" + strType + "QueryRq></QBXMLMsgsRq></QBXML>";
	    String strResponse = qbConn.dispatch(strXML); 
	    System.out.println(strResponse);
	    // Any non-OK status returns false and leaves strTXN as it was.
	    int nResponse = QBResponse.getStatusCode(strResponse, strType + "QueryRs");
	    
	    if (nResponse == QBResponse.STATUS_OK)
	    {
	    	// An OK response without a TxnID still returns false, and strTXN keeps that null or
	    	// empty value, so getXML emits nothing for it.
	    	strTXN = QBResponse.getValue(strResponse, "TxnID");
	    	if (strTXN != null && strTXN.length() > 0)
	    		return true;
	    	else
	    		return false;
	    }
	    else
	    	return false;
	}
}
