/*
 * Builds one purchase-bill line as a qbXML ItemLineAdd fragment from the item type, item text,
 * quantity and price fields inherited from InvoiceItem; Bill joins these fragments inside BillAdd.
 */
package valdetor.qb.invoices;

import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICELINE;
import istad.util.StringExtras;

import java.sql.SQLException;

import valdetor.qb.QBTools;

/**
 * This object represents an invoice line item for Bills (BUY)
 */
public class BillItem extends InvoiceItem {

	public BillItem(UserContext context, CHSC_INVOICELINE line)
			throws SQLException {
		super(context, line);
	}

	@Override
	public String getXML() {
		String strXML = "";

		// If the item type is blank, the wrapper is still returned, but empty:
		// <ItemLineAdd></ItemLineAdd>.
		if (!StringExtras.isBlankNULL(strItemType)) {
			strXML += "<ItemRef><FullName>" + strItemType + "</FullName></ItemRef>";
			strXML += "<Desc>" + QBTools.escapeXML(strItem) + "</Desc>";
			strXML += "<Quantity>" + nQuantity + "</Quantity>";
			strXML += "<Amount>" + dFormat.format(bdPrice.doubleValue()) + "</Amount>";
		}

		return "<ItemLineAdd>" + strXML + "</ItemLineAdd>";
	}

}
