package valdetor.qb.common;

import istad.util.StringExtras;

import valdetor.qb.QBTools;

/**
 * Builds the address part of a QuickBooks request from one set of lines. Blank or null fields are
 * left out. strType is kept for callers and is never written into the XML.
 */
public class Address {

	String strType;
	String strName;
	String strLine1;
	String strLine2;
	String strCity;
	String strState;
	String strZip;
	
	/**
	 * Companys (customers/vendors) in QuickBooks can have multiple addresses.
	 * Currently, this application is limiting itself to a single address. This
	 * is NOT meant to handle multiples addresses and should probably not be
	 * used elsewhere.
	 * @param strType
	 * @param strName
	 * @param strLine1
	 * @param strLine2
	 * @param strCity
	 * @param strState
	 * @param strZip
	 */
	public Address(String strType, String strName, String strLine1,
			String strLine2, String strCity, String strState, String strZip) {
		setType(strType);
		setName(strName);
		setLine1(strLine1);
		setLine2(strLine2);
		setCity(strCity);
		setState(strState);
		setZip(strZip);
	}

	/**
	 * @return The full XML of this object
	 */
	public String getXML() {
		// Stays empty when every field is blank, so callers can append the result without
		// checking.
		String strReturn = "";
		// Address lines are numbered one after another over the lines that are present. With no
		// name, Line1 becomes Addr1 and Line2 becomes Addr2, so blanks leave no gaps.
		int nLine = 1;

		if (!StringExtras.isBlankNULL(strName)) {
			// The post-increment puts the current number in the opening tag, and nLine - 1 repeats
			// it in the closing tag, giving <Addr1>...</Addr1>.
			strReturn += "<Addr" + (nLine++) + ">" + QBTools.escapeXML(strName)
					+ "</Addr" + (nLine - 1) + ">";
		}

		if (!StringExtras.isBlankNULL(strLine1)) {
			strReturn += "<Addr" + (nLine++) + ">" + QBTools.escapeXML(strLine1)
					+ "</Addr" + (nLine - 1) + ">";
		}

		if (!StringExtras.isBlankNULL(strLine2)) {
			strReturn += "<Addr" + (nLine++) + ">" + QBTools.escapeXML(strLine2)
					+ "</Addr" + (nLine - 1) + ">";
		}

		// City, state and zip use fixed tag names and never use up an address line number.
		if (!StringExtras.isBlankNULL(strCity)) {
			strReturn += "<City>" + QBTools.escapeXML(strCity) + "</City>";
		}

		if (!StringExtras.isBlankNULL(strState)) {
			strReturn += "<State>" + QBTools.escapeXML(strState) + "</State>";
		}

		if (!StringExtras.isBlankNULL(strZip)) {
			strReturn += "<PostalCode>" + QBTools.escapeXML(strZip) + "</PostalCode>";
		}

		return strReturn;
	}

	/**
	 * @return the type of this address (eg, Bill To, Ship To)
	 */
	public String getType() {
		return strType;
	}

	/**
	 * @param strType
	 *            the strType to set
	 */
	public void setType(String strType) {
		this.strType = strType;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return strName;
	}

	/**
	 * @param strName
	 *            the strName to set
	 */
	public void setName(String strName) {
		this.strName = strName;
	}

	/**
	 * @return the line1
	 */
	public String getLine1() {
		return strLine1;
	}

	/**
	 * @param strLine1
	 *            the strLine1 to set
	 */
	public void setLine1(String strLine1) {
		this.strLine1 = strLine1;
	}

	/**
	 * @return the line2
	 */
	public String getLine2() {
		return strLine2;
	}

	/**
	 * @param strLine2
	 *            the strLine2 to set
	 */
	public void setLine2(String strLine2) {
		this.strLine2 = strLine2;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return strCity;
	}

	/**
	 * @param strCity
	 *            the strCity to set
	 */
	public void setCity(String strCity) {
		this.strCity = strCity;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return strState;
	}

	/**
	 * @param strState
	 *            the strState to set
	 */
	public void setState(String strState) {
		this.strState = strState;
	}

	/**
	 * @return the zip
	 */
	public String getZip() {
		return strZip;
	}

	/**
	 * @param strZip
	 *            the strZip to set
	 */
	public void setZip(String strZip) {
		this.strZip = strZip;
	}

}
