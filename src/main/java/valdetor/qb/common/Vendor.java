package valdetor.qb.common;

/**
 * This object represents an accounting vendor
 */
public class Vendor extends Company {
	/**
	 * Construct a new accounting vendor
	 * 
	 * @param strName
	 */
	public Vendor(String strName) {
		// Fixes the type, so requests use VendorQueryRq, VendorAdd and VendorRef.
		super(Company.TYPE_VENDOR, strName);
	}
}
