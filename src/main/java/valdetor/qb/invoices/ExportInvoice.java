/*
 * Sends one invoice to QuickBooks over a single QBConnection. sendInvoice picks Bill, Credit or
 * Invoice by the invoice's kind and asks that object for its add-request XML, which first runs its
 * setup queries on the same connection. It then dispatches the XML and reads the status from the
 * matching response element. On success it shows the transaction ID and stores the request and
 * response as attachments. Every failure ends in a message dialog, and the connection is closed
 * afterwards.
 */
package valdetor.qb.invoices;

import com.jacob.com.ComException;
import com.jacob.com.ComFailException;

import ingen.oasis.swing.attachments.IAttachment;

import istad.chs.CHSC_PREFERENCES;
import istad.chs.UserContext;
import istad.chs.UserLogin;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_INVOICE_ATTACHMENTS;
import istad.chs.payments.CHSC_INVOICE_Factory;
import istad.swing.Message;
import istad.util.Debug;

import valdetor.qb.QBConnection;
import valdetor.qb.QBResponse;

/**
 * Main invoice export class.
 */
public class ExportInvoice {

	/**
	 * Send an invoice to the accounting program.
	 * 
	 * @param context
	 * @param inv
	 * @return boolean indicating success or failure
	 */
	public static boolean sendInvoice(UserContext context, CHSC_INVOICE inv) {
		// Becomes true only when the add request returns STATUS_OK.
		boolean bSent = false;

		// Created before the try so that the close below runs on every path, including exceptions
		// thrown while the request is built or sent.
		QBConnection qbConn = new QBConnection();

		try {
			// Checked in order: a buy invoice becomes a Bill even if it is also a credit, a credit
			// becomes a Credit memo, and anything else becomes a plain Invoice.
			if (inv.isBuy()) {
				Bill qbInv = new Bill(context, inv);
				// Null means setup declined or failed, for example a blank vendor, a missing
				// invoice number or one longer than 11 characters, or the user aborting the vendor
				// prompt. That case leads to the Cannot Export message.
				String strXML = qbInv.getXML(qbConn);

				if (strXML != null) {
					String strResponse = qbConn.dispatch(strXML);
					System.out.println(strResponse);

					// The status is read from BillAddRs, and the other branches read
					// CreditMemoAddRs and InvoiceAddRs to match their request.
					int nStatus = QBResponse.getStatusCode(strResponse,
							"BillAddRs");

					if (nStatus == QBResponse.STATUS_OK) {
						bSent = true;
						String strTXID = QBResponse.getValue(strResponse,
								"TxnID");
						Message
								.msg(
										null,
										"Bill Exported",
										"Bill exported to QuickBooks:\n\nTransaction ID: "
												+ strTXID);

						// Attachments are written only after a confirmed add, so a failed export
						// leaves no attachments behind.
						saveAttachments(context, inv, strXML, strResponse);
					} else if (CHSC_PREFERENCES.getPreference("QB_ITEM_IS_CATALOG", false)
							&& nStatus == 3140) {
						Message
								.msg(
										null,
										"Error exporting to QuickBooks",
										"There was an error exporting to QuickBooks: \n\nStatus: "
												+ nStatus
												+ "\nThis error indicates that you have opted to export catalog numbers, but have not yet set up your "
												+ "parts list in QuickBooks. Please configure this manufacturer with a parts list and try again."
												+ strResponse);
					} else {
						Message
								.msg(
										null,
										"Error exporting to QuickBooks",
										"There was an error exporting to QuickBooks: \n\nStatus: "
												+ nStatus + "\n" + strResponse);
					}
				} else {
					Message
							.msg(
									null,
									"Cannot Export",
									"The export process failed at this time. Please try again.");
				}
			} else if (inv.isCredit()) {
				Credit qbInv = new Credit(context, inv);
				String strXML = qbInv.getXML(qbConn);

				if (strXML != null) {
					String strResponse = qbConn.dispatch(strXML);
					System.out.println(strResponse);

					int nStatus = QBResponse.getStatusCode(strResponse,
							"CreditMemoAddRs");

					if (nStatus == QBResponse.STATUS_OK) {
						bSent = true;
						String strTXID = QBResponse.getValue(strResponse,
								"TxnID");
						Message
								.msg(
										null,
										"Credit Memo Exported",
										"Credit Memo exported to QuickBooks:\n\nTransaction ID: "
												+ strTXID);

						saveAttachments(context, inv, strXML, strResponse);
					} else {
						Message
								.msg(
										null,
										"Error exporting to QuickBooks",
										"There was an error exporting to QuickBooks: \n\nStatus: "
												+ nStatus + "\n" + strResponse);
					}
				} else {
					Message
							.msg(
									null,
									"Cannot Export",
									"The export process failed at this time. Please try again.");
				}
			} else {
				Invoice qbInv = new Invoice(context, inv);
				String strXML = qbInv.getXML(qbConn);

				if (strXML != null) {
					String strResponse = qbConn.dispatch(strXML);
					System.out.println(strResponse);

					int nStatus = QBResponse.getStatusCode(strResponse,
							"InvoiceAddRs");

					if (nStatus == QBResponse.STATUS_OK) {
						bSent = true;
						String strTXID = QBResponse.getValue(strResponse,
								"TxnID");
						Message
								.msg(
										null,
										"Invoice Exported",
										"Invoice exported to QuickBooks:\n\nTransaction ID: "
												+ strTXID);

						saveAttachments(context, inv, strXML, strResponse);
					} else {
						Message
								.msg(
										null,
										"Error exporting to QuickBooks",
										"There was an error exporting to QuickBooks: \n\nStatus: "
												+ nStatus + "\n" + strResponse);
					}
				} else {
					Message
							.msg(
									null,
									"Cannot Export",
									"The export process failed at this time. Please try again.");
				}
			}
		} catch (ComFailException cfe) {
			// This handler comes before the ComException one because JACOB's ComFailException
			// extends ComException. Each handler only reports the exception, and an exception
			// thrown before a success branch leaves bSent false.
			Message.msg(null, "Failed to export invoice", cfe);
		} catch (ComException ce) {
			Message.msg(null, "Error with QuickBooks", ce);
		} catch (Exception ex) {
			Message.msg(null, "Failed to export invoice", ex);
		}

		try {
			// Close runs after the outcome is settled. A close failure is only logged and never
			// changes the returned value.
			qbConn.close();
		} catch (Exception ex) {
			Debug.log(ex);
		}

		return bSent;
	}

	/**
	 * Attach both the request and response to the invoice for debugging purposes
	 * 
	 * @param context
	 * @param inv
	 * @param strXMLRequest
	 * @param strXMLResponse
	 */
	private static void saveAttachments(UserContext context,
			CHSC_INVOICE inv, String strXMLRequest, String strXMLResponse) {
		// Both attachments are built before either is saved, and a single try covers every step,
		// so a failure on the first save skips the second. Errors are only logged, and the export
		// still counts as sent.
		try {
			IAttachment attRequest = inv.newAttachment(context);
			attRequest.setDescription("Export Request to QuickBooks");
			attRequest.setFileName("QBXMLRequest.xml");
			attRequest.setAttachment(strXMLRequest.getBytes());

			IAttachment attResponse = inv.newAttachment(context);
			attResponse.setDescription("Export Response from QuickBooks");
			attResponse.setFileName("QBXMLReqsponse.xml");
			attResponse.setAttachment(strXMLResponse.getBytes());

			((CHSC_INVOICE_ATTACHMENTS) attRequest).save(context
					.getAnyConnection());
			((CHSC_INVOICE_ATTACHMENTS) attResponse).save(context
					.getAnyConnection());
		} catch (Exception ex) {
			Debug.log(ex);
		}
	}

	/**
	 * Convenience main method to test an export with ease
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			// Runs a full export of one invoice fetched with fixed arguments. The boolean result
			// is ignored, and exceptions are only logged.
			UserContext context = UserLogin.getContext();

			CHSC_INVOICE inv = CHSC_INVOICE_Factory.getInstance().getInvoice(
					context, "SPDB", 30);

			sendInvoice(context, inv);
		} catch (Exception ex) {
			Debug.log(ex);
		}
	}
}
