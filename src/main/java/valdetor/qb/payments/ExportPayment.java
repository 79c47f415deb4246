/*
 * Sends one payment to QuickBooks and reports the outcome to the user. sendPayment uses
 * CustomerPayment for sell payments and VendorPayment for vendor payments to build the request
 * XML. It dispatches the request over a single QBConnection and reads the status code from the
 * matching response element. On success it shows the transaction ID and saves the request and
 * response as two attachments on the payment. Exceptions from the export are shown in a dialog,
 * and the connection is closed after the try block before the result is returned.
 */
package valdetor.qb.payments;

import com.jacob.com.ComException;
import com.jacob.com.ComFailException;

import ingen.oasis.swing.attachments.IAttachment;

import istad.chs.UserContext;
import istad.chs.payments.CHSC_PAYMENT;
import istad.chs.payments.CHSC_PAYMENT_ATTACHMENTS;
import istad.swing.Message;
import istad.util.Debug;

import valdetor.qb.QBConnection;
import valdetor.qb.QBResponse;

public class ExportPayment 
{
	/**
	 * Returns true only when QuickBooks answered STATUS_OK; a payment that is neither a sell nor a
	 * vendor payment sends nothing and returns false without any message.
	 */
	public static boolean sendPayment(UserContext context, CHSC_PAYMENT payment)
	{
		boolean bSent = false;
		String strXML; 
		String strResponse;
		// The same connection serves the setup queries (party lookup, invoice lookups, and for
		// vendors the account list) and the final dispatch.
		QBConnection qbConn = new QBConnection();
		
	    try 
	    {
	    	if (payment.isSell())						//customer payment
	    	{
	    		CustomerPayment qbPayment = new CustomerPayment(context, payment);
	    		strXML = qbPayment.getXML(qbConn);
	    		// Null means setup stopped on validation, a missing party or the user declining,
	    		// so nothing is sent and only a generic notice is shown.
	    		if (strXML != null)
	    		{
		    		strResponse = qbConn.dispatch(strXML);
		    		System.out.println(strResponse);
	    			// The status is read from ReceivePaymentAddRs, the response to the
	    			// ReceivePaymentAdd request that CustomerPayment builds.
	    			int nStatus = QBResponse.getStatusCode(strResponse, "ReceivePaymentAddRs");
	    			// STATUS_OK is success. Only then are the request and response kept as
	    			// attachments.
	    			if (nStatus == QBResponse.STATUS_OK)
	    			{
	    				bSent = true;
	    				String strTXID = QBResponse.getValue(strResponse, "TxnID");
	    		        Message.msg(null, "Payment Exported", "Payment exported to QuickBooks:\n\nTransaction ID: " + strTXID);
	    				saveAttachments(context, payment, strXML, strResponse);
	    			}
	    			else
	    				Message.msg(null, "Error exporting to QuickBooks", "There was an error exporting to QuickBooks: \n\nStatus: " + nStatus + "\n" + strResponse);
	    		}
	    		else
	    			Message.msg(null, "Cannot Export", "The export process failed at this time. Please try again.");
	    	}
	    	else if (payment.isVendorPayment())			//vendor payment
	    	{
	    		VendorPayment qbPayment = new VendorPayment(context, payment);
	    		strXML = qbPayment.getXML(qbConn);
	    		if (strXML != null)
	    		{
	    			strResponse = qbConn.dispatch(strXML);
		    		System.out.println(strResponse);
	    			// Vendor payments go out as CheckAdd, so their status comes from CheckAddRs.
	    			int nStatus = QBResponse.getStatusCode(strResponse, "CheckAddRs");
	    			if (nStatus == QBResponse.STATUS_OK)
	    			{
	    				bSent = true;
	    				String strTXID = QBResponse.getValue(strResponse, "TxnID");
	    		        Message.msg(null, "Payment Exported", "Payment exported to QuickBooks:\n\nTransaction ID: " + strTXID);
	    		        saveAttachments(context, payment, strXML, strResponse);
	    			}
	    			else
	    				Message.msg(null, "Error exporting to QuickBooks", "There was an error exporting to QuickBooks: \n\nStatus: " + nStatus + "\n" + strResponse);
	    		}
	    		else
	    			Message.msg(null, "Cannot Export", "The export process failed at this time. Please try again.");
	    	}
	    }
    	catch(ComFailException cfe)
    	{
    		// ComFailException is caught before ComException because in JACOB it is the more
    		// specific subclass; the generic Exception handler must stay last.
    		Message.msg(null, "Failed to export invoice", cfe);
    	}
    	catch(ComException ce)
    	{
    		Message.msg(null, "Error with QuickBooks", ce);
    	}
    	catch (Exception ex)
    	{
    		Message.msg(null, "Failed to export invoice", ex);
    	}
		try
		{
			// Runs after every caught failure as well as after success; a close error is only
			// logged and does not change the returned result.
			qbConn.close();
		}
		catch(Exception ex)
		{
			Debug.log(ex);
		}
		
		return bSent;
		
	}
	
	/**
	 * Failures here are only logged, so a successful export still returns true even if no
	 * attachment is saved.
	 */
	private static void saveAttachments(UserContext context, CHSC_PAYMENT payment, String strXMLRequest, String strXMLResponse)
	{
		try
		{
			// Both attachments are created and filled first, then saved one after the other; if
			// the first save throws, the second is not attempted.
			IAttachment attRequest = payment.newAttachment(context);
			attRequest.setDescription("Export Request to QuickBooks");
			attRequest.setFileName("QBXMLRequest.xml");
			// getBytes() encodes with the platform default charset.
			attRequest.setAttachment(strXMLRequest.getBytes());
			IAttachment attResponse = payment.newAttachment(context);
			attResponse.setDescription("Export Response from QuickBooks");
			attResponse.setFileName("QBXMLReqsponse.xml");
			attResponse.setAttachment(strXMLResponse.getBytes());
			
			((CHSC_PAYMENT_ATTACHMENTS)attRequest).save(context.getAnyConnection());
			((CHSC_PAYMENT_ATTACHMENTS)attResponse).save(context.getAnyConnection());
		}
		catch(Exception ex)
		{
			Debug.log(ex);
		}
	}
	
}
