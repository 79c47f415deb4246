package valdetor.qb.invoices;

import istad.chs.CHSC_PREFERENCES;
import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_INVOICELINE;
import istad.chs.supervisor.CHSC_MANUFACTURERS_Factory;
import istad.swing.Message;
import istad.util.StringExtras;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import valdetor.qb.QBConnection;
import valdetor.qb.QBTools;
import valdetor.qb.common.Vendor;

/**
 * This class will export an OASIS BUY invoice as an accounting bill.
 * 
 */
public class Bill {
	UserContext context;
	protected CHSC_INVOICE inv;
	String strInvoiceNumber;
	Date dtInvoiceDate;
	Vendor vendor;
	ArrayList<InvoiceItem> alItems;
	/**
	 * Each Bill has its own formatter, so TxnDate is written as a four-digit year, month and day.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Construct a new Accounting bill object
	 * 
	 * @param context
	 * @param inv
	 * @throws SQLException
	 */
	public Bill(UserContext context, CHSC_INVOICE inv) throws SQLException {
		this.context = context;
		this.inv = inv;
		setValues();
	}

	/**
	 * Set object values from the underlying invoice object.
	 * 
	 * @throws SQLException
	 */
	public void setValues() throws SQLException {
		strInvoiceNumber = inv.getInvoiceNumber();
		dtInvoiceDate = inv.getInvoiceDate();

		String strMFG = inv.getManufacturerID();

		// The manufacturer name is used when it can be found, and the ID otherwise. A null ID
		// leaves the vendor name null, and setupQuickbooks then stops the export.
		if (strMFG != null) {
			strMFG = CHSC_MANUFACTURERS_Factory.getInstance().getManufacturerName(
					context, strMFG);

			if (StringExtras.isBlankNULL(strMFG)) {
				strMFG = inv.getManufacturerID();
			}
		}

		vendor = new Vendor(strMFG);

		alItems = new ArrayList<InvoiceItem>();

		for (int nRow = 0; nRow < inv.getRowCount(); nRow++) {
			CHSC_INVOICELINE line = inv.getLine(nRow);

			// Only these line kinds are exported. Any other line is dropped. Tax lines are added
			// only while the QB_ExportTax preference is on, which it is by default.
			if (line.isPart() || line.isLot() || line.isOverage()
					|| line.isDeposit() || line.isFreight()) {
				alItems.add(new BillItem(context, line));
			} else if (line.isTax() && CHSC_PREFERENCES.getPreference("QB_ExportTax", true)) {
				alItems.add(new BillItem(context, line));
			}
		}
	}

	/**
	 * Setup accounting app as necessary for this Bill
	 * 
	 * @param qbConn
	 *            Existing connection to accounting
	 * @return boolean indicating success or failure
	 * @throws Exception
	 */
	public boolean setupQuickbooks(QBConnection qbConn) throws Exception {
		boolean bSetup = false;

		// Inventory parts are set up first. If that fails, the vendor is never checked and false
		// is returned.
		if (InvoiceItem.setupInventoryParts(context, qbConn)) {
			if (vendor.isBlank()) {
				Message
						.msg(
								null,
								"Error exporting to Quickbooks",
								"The vendor information is blank or missing the vendor name. Please correct this and try again.");
			}

			else if (StringExtras.isBlankNULL(strInvoiceNumber)) {
				Message
						.msg(
								null,
								"Error exporting to Quickbooks",
								"The Invoice number is missing (did you save the invoice?)");
			}

			else if (strInvoiceNumber.length() > 11) {
				Message
						.msg(
								null,
								"Error exporting to Quickbooks",
								"The Invoice number is too long for Quickbooks (Maximum characters allowed: 11).");
			}

			else
				bSetup = vendor.queryAndAdd(qbConn);
		}

		return bSetup;
	}

	/**
	 * @param qbConn
	 *            Existing connection to accounting
	 * @return xml to insert into Bill Add Request
	 * @throws Exception
	 */
	public String getXML(QBConnection qbConn) throws Exception {
		String strXML = "";

		boolean bContinue = false;

		// Setup runs on every call, so each call may send requests and prompt the user.
		bContinue = setupQuickbooks(qbConn);

		if (bContinue) {
			strXML += vendor.getXML();

			if (dtInvoiceDate != null) {
				strXML += "<TxnDate>" + format.format(dtInvoiceDate)
						+ "</TxnDate>";
			}

			if (!StringExtras.isBlankNULL(strInvoiceNumber)) {
				strXML += "<RefNumber>" + QBTools.escapeXML(strInvoiceNumber) + "</RefNumber>";
			}

			// Lines are written in invoice row order.
			for (InvoiceItem item : alItems) {
				strXML += item.getXML();
			}

			return QBTools.wrap(strXML, "BillAdd");
		}

		// Null means setup failed. The caller reports this as "Cannot Export".
		return null;
	}
}
