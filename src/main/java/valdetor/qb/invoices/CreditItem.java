/*
 * Builds one sales-credit line as a qbXML CreditMemoLineAdd fragment with its quantity and amount
 * negated; Credit creates one per qualifying line and joins their getXML output.
 */
package valdetor.qb.invoices;

import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICELINE;
import istad.util.StringExtras;

import java.math.BigDecimal;
import java.sql.SQLException;

import valdetor.math.BDMath;
import valdetor.qb.QBTools;

/**
 * This invoice line item represents a return (credit) from a customer.
 */
public class CreditItem extends InvoiceItem {
	public CreditItem(UserContext context, CHSC_INVOICELINE line)
			throws SQLException {
		super(context, line);
	}
	
	@Override
	public void setValues() {
		// Material-type lines flip the quantity sign, so quantity 4 becomes -4. Tax and freight
		// lines always carry quantity 1. Any other line returns early and leaves the fields
		// unchanged.
		if (line.isPart() || line.isDeposit() || line.isLot() || line.isOverage()) {
			strItemType = TYPE_MATERIAL;
			nQuantity = -1 * line.getQuantity();
		} else if (line.isTax()) {
			strItemType = TYPE_TAX;
			nQuantity = 1;
		} else if (line.isFreight()) {
			strItemType = TYPE_FREIGHT;
			nQuantity = 1;
		} else return;
		
		strItem = line.getPartNumber();
		strDescription = line.getDescription();
		
		// The total price is multiplied by -1, so a line total of 25.00 exports as -25.00.
		bdPrice = BDMath.multiply(new BigDecimal(-1), line.getTotalPrice());
	}
	
	@Override
	public String getXML() {
		String strXML = "";

		if (!StringExtras.isBlankNULL(strItemType)) {
			strXML += "<ItemRef><FullName>" + strItemType + "</FullName></ItemRef>";
			strXML += "<Desc>" + QBTools.escapeXML(strItem) + "</Desc>";
			strXML += "<Quantity>" + nQuantity + "</Quantity>";
			strXML += "<Amount>" + dFormat.format(bdPrice.doubleValue()) + "</Amount>";
		}

		return "<CreditMemoLineAdd>" + strXML + "</CreditMemoLineAdd>";
	}
}
