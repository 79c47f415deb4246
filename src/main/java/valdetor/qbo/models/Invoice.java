/*
 * Builds the JSON request body for one invoice. The constructor resolves the invoice's distributor
 * into a Customer and copies each row into an InvoiceLine. getRequestBody then emits those lines
 * as a "Line" array, followed by a "CustomerRef" object.
 */
package valdetor.qbo.models;

import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_INVOICELINE;
import istad.chs.supervisor.CHSC_DISTRIBUTORS;
import istad.chs.supervisor.CHSC_DISTRIBUTORS_Factory;

import java.util.ArrayList;
import java.util.List;

import valdetor.json.JArray;
import valdetor.json.JObject;

public class Invoice {

	private final List<InvoiceLine> alLines = new ArrayList<>();
	
	private final Customer customer;
	
	public Invoice(UserContext context, CHSC_INVOICE inv) throws Exception {
		CHSC_DISTRIBUTORS distributor = 
				CHSC_DISTRIBUTORS_Factory.getInstance().getDistributor(context, inv.getDistributorID());
		// Customer throws when the distributor lacks a QBOID tag, so such invoices fail before any
		// row is read.
		customer = new Customer(context, distributor);
		int nRowCount = inv.getRowCount();
		for(int nRow = 0; nRow < nRowCount; nRow++) {
			CHSC_INVOICELINE line = inv.getLine(nRow);
			
			alLines.add(new InvoiceLine(line));
		}
	}
	
	public JObject getRequestBody() {
		JObject jo = new JObject();
		
		JArray jaLines = new JArray();
		// Lines keep row order; zero rows give an empty "Line" array.
		for (InvoiceLine il : alLines) {
			jaLines.add(il.getLineObject());
		}
		jo.set("Line", jaLines);
		
		jo.set("CustomerRef", customer.getCustomerRef());
		
		return jo;
	}
}
