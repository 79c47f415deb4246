package valdetor.qb.common;

import istad.chs.UserLogin;
import istad.swing.Question;
import istad.util.StringExtras;

import valdetor.qb.CompanyQueryDialog;
import valdetor.qb.QBConnection;
import valdetor.qb.QBResponse;
import valdetor.qb.QBTools;
import valdetor.qb.QBVersion;

/**
 * This object represents a Company (eg, Customer or Vendor). These companies in
 * QuickBooks can have many addresses. Currently, this application is only
 * designed to handle a single address per company.
 */
public class Company {
	/**
	 * Company type constant
	 */
	public final static String TYPE_CUSTOMER = "Customer";

	/**
	 * Company type constant
	 */
	public final static String TYPE_VENDOR = "Vendor";

	private String strType;
	private String strName;

	/**
	 * Construct a new company object
	 * 
	 * @param strType
	 * @param strName
	 */
	public Company(String strType, String strName) {
		setType(strType);
		setName(strName);
	}

	/**
	 * @param strType
	 *            the strType to set
	 */
	public void setType(String strType) {
		this.strType = strType;
	}

	/**
	 * @param strName
	 *            the strName to set
	 */
	public void setName(String strName) {
		this.strName = strName;
	}

	/**
	 * @return boolean value indicating if this company object is blank
	 */
	public boolean isBlank() {
		// A null name or a blank name counts as blank. queryAndAdd relies on this check being done
		// first.
		return StringExtras.isBlankNULL(strName);
	}

	/**
	 * <p>
	 * Search for this company by name in quickbooks. If it doesn't exist, ask
	 * what to do (auto-create, search, or abort export).
	 * </p>
	 * 
	 * @param qbConn
	 *            Existing QuickBooks connection
	 * @return boolean indicating success or failure
	 * @throws Exception
	 */
	public boolean queryAndAdd(QBConnection qbConn) throws Exception {
		// Looks up the company by exact full name. strType forms the element names, so a Vendor
		// sends VendorQueryRq and reads VendorQueryRs.
		String strXML = "<?xml version=\"1.0\"?><?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"
				+ "<QBXML><QBXMLMsgsRq onError=\"stopOnError\">" + "<"
				+ strType + "QueryRq  requestID=\"1\">" + "<FullName>"
				+ QBTools.escapeXML(strName) + "</FullName>" + "</" + strType
				+ "QueryRq >" + "</QBXMLMsgsRq>" + "</QBXML>";

		String strResponse = qbConn.dispatch(strXML);

		System.out.println(strResponse);

		int nResponse = QBResponse.getStatusCode(strResponse, strType
				+ "QueryRs");

		// STATUS_OK means the company already exists and nothing more is sent.
		if (nResponse == QBResponse.STATUS_OK) {
			// company exists!
			return true;
		} else {

			String strRes = Question.question(null, strType
					+ " Not In QuickBooks", "The " + strType
					+ " on this invoice is not in your QuickBooks system. "
					+ "You can choose to have OASIS create the " + strType
					+ ", search for the " + strType
					+ " yourself, or abort the export and manually add the "
					+ strType + ".", "Auto-Create", "Search QuickBooks",
					"Enter Manually");

			// A null answer ends with false. "Enter Manually" matches neither branch below and
			// also returns false.
			if (strRes == null)
				return false;
			else if (strRes.equals("Auto-Create")) {
				// Adds a company with only its name set.
				strXML = "<?xml version=\"1.0\"?><?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"
						+ "<QBXML><QBXMLMsgsRq onError=\"stopOnError\">" + "<"
						+ strType + "AddRq>" + "<" + strType + "Add>" + "<Name>"
						+ QBTools.escapeXML(strName) + "</Name>" + "</" + strType
						+ "Add>" + "</" + strType + "AddRq>"
						+ "</QBXMLMsgsRq>" + "</QBXML>";

				strResponse = qbConn.dispatch(strXML);

				System.out.println(strResponse);

				nResponse = QBResponse.getStatusCode(strResponse, strType
						+ "AddRs");

				if (nResponse == QBResponse.STATUS_OK) {
					return true;
				}
			} else if (strRes.equals("Search QuickBooks")) {
				// The name chosen in the dialog is queried again and only accepted if QuickBooks
				// finds it.
				String strReturn = CompanyQueryDialog.activate(
						UserLogin.getContext(), null, qbConn, strType);

				strXML = "<?xml version=\"1.0\"?><?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"
						+ "<QBXML><QBXMLMsgsRq onError=\"stopOnError\">" + "<"
						+ strType + "QueryRq  requestID=\"1\">" + "<FullName>"
						+ QBTools.escapeXML(strReturn) + "</FullName>"
						+ "</" + strType + "QueryRq >" + "</QBXMLMsgsRq>"
						+ "</QBXML>";

				strResponse = qbConn.dispatch(strXML);

				System.out.println(strResponse);

				nResponse = QBResponse.getStatusCode(strResponse, strType
						+ "QueryRs");

				if (nResponse == QBResponse.STATUS_OK) {
					// Got it!
					strName = strReturn;
					return true;
				}
			}

			// Reached when the add or the second query returns a non-zero status.
			return false;
		}
	}

	/**
	 * @return xml for this company object
	 */
	public String getXML() {
		// Gives, for example, <VendorRef><FullName>name</FullName></VendorRef>.
		return "<" + strType + "Ref><FullName>" + QBTools.escapeXML(strName)
				+ "</FullName></" + strType + "Ref>";
	}
}
