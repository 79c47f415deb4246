package valdetor.qb.invoices;

import istad.chs.CHSC_PREFERENCES;
import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_INVOICELINE;
import istad.util.StringExtras;

import java.sql.SQLException;
import java.util.ArrayList;

import valdetor.qb.QBConnection;
import valdetor.qb.QBTools;

/**
 * <p>
 * This class will export an OASIS SELL credit memo as an accounting credit
 * memo.
 * </p>
 * <p>
 * <b>Note:</b> Expects the invoice to be a sales credit (instead of a return
 * credit)
 * </p>
 */
public class Credit extends Invoice {

	/**
	 * Construct a new accounting credit memo object
	 * 
	 * @param context
	 * @param inv
	 * @throws SQLException
	 */
	public Credit(UserContext context, CHSC_INVOICE inv) throws SQLException {
		super(context, inv);
	}

	@Override
	public void setValues() throws SQLException {
		// The item list is rebuilt after super.setValues, so every exported line is a CreditItem
		// with negated amounts.
		super.setValues();

		alItems = new ArrayList<InvoiceItem>();

		for (int nRow = 0; nRow < inv.getRowCount(); nRow++) {
			CHSC_INVOICELINE line = inv.getLine(nRow);

			// Uses the same line kinds and the same QB_ExportTax rule as Bill.
			if (line.isPart() || line.isLot() || line.isDeposit()
					|| line.isOverage() || line.isFreight()) {
				alItems.add(new CreditItem(context, line));
			} else if (line.isTax() && CHSC_PREFERENCES.getPreference("QB_ExportTax", true)) {
				alItems.add(new CreditItem(context, line));
			}
		}
	}

	@Override
	public String getXML(QBConnection qbConn) throws Exception {
		String strXML = "";

		boolean bContinue = false;

		bContinue = setupQuickbooks(qbConn);

		if (bContinue) {
			// qbXML expects child elements in a fixed order: customer, date, reference number,
			// addresses, PO number, then lines.
			strXML += billCustomer.getXML();

			if (dtInvoiceDate != null) {
				strXML += "<TxnDate>" + format.format(dtInvoiceDate)
						+ "</TxnDate>";
			}

			if (!StringExtras.isBlankNULL(strInvoiceNumber)) {
				strXML += "<RefNumber>" + QBTools.escapeXML(strInvoiceNumber) + "</RefNumber>";
			}

			strXML += getBillToAddress();
			strXML += getShipToAddress();

			if (!StringExtras.isBlankNULL(strPONumber)) {
				strXML += "<PONumber>" + QBTools.escapeXML(strPONumber)
						+ "</PONumber>";
			}

			for (InvoiceItem item : alItems) {
				strXML += item.getXML();
			}

			// ExportInvoice reads the status from CreditMemoAddRs to match this CreditMemoAdd.
			return QBTools.wrap(strXML, "CreditMemoAdd");
		}

		return null;
	}
}
