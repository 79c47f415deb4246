/*
 * Copies one invoice row's total price, part number and quantity, then renders them as a
 * sales-item line whose item is referenced by name.
 */
package valdetor.qbo.models;

import istad.chs.payments.CHSC_INVOICELINE;

import java.math.BigDecimal;

import valdetor.json.JObject;

public class InvoiceLine {

	private final BigDecimal bdAmount;
	private final String strName;
	private final int nQuantity;
	
	InvoiceLine(CHSC_INVOICELINE line) {
		bdAmount = line.getTotalPrice();
		strName = line.getPartNumber();
		nQuantity = line.getQuantity(); 
		
	}
	
	JObject getLineObject() {
		JObject joLine = new JObject();
		joLine.set("DetailType", "SalesItemLineDetail");
		// Amount carries the row's total price, not a unit price, beside Qty.
		joLine.set("Amount", bdAmount);
		JObject joDetail = new JObject();
		joLine.set("SalesItemLineDetail", joDetail);
		JObject joItemRef = new JObject();
		joDetail.set("ItemRef", joItemRef);
		joItemRef.set("name", strName);
		joDetail.set("Qty", nQuantity);
		return joLine;
	}
}
