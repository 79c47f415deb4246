/*
 * Looks up the distributor's attachment tagged "QBOID" when constructed and keeps its tag value,
 * which getCustomerRef wraps as the "value" field of a new JSON object.
 */
package valdetor.qbo.models;

import istad.chs.UserContext;
import istad.chs.supervisor.CHSC_DISTRIBUTORS;
import istad.chs.supervisor.CHSC_DISTRIBUTOR_ATTACHMENTS;

import valdetor.json.JObject;
import valdetor.qbo.QboException;

public class Customer {
	
	private final String strQboId;
	
	public Customer(UserContext context, CHSC_DISTRIBUTORS dist) throws Exception {
		CHSC_DISTRIBUTOR_ATTACHMENTS attch = CHSC_DISTRIBUTOR_ATTACHMENTS.getTagAttachment(
				context, 
				dist.getDistributorID(), 
				"QBOID");
		if (attch != null) {
			strQboId = attch.getTagValue();
		} 
		else {
			// Without the tag no Customer is created, so strQboId is always set once construction
			// succeeds.
			throw new QboException(QboException.QboExceptionType.MISSING_QBO_ID);
		}
	}
	
	public JObject getCustomerRef() {
		JObject jo = new JObject();
		jo.set("value", strQboId);
		return jo;
	}
}
