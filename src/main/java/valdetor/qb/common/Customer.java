package valdetor.qb.common;

/**
 * This object represents a QuickBooks customer
 */
public class Customer extends Company {
	/**
	 * Construct a new accounting customer
	 * 
	 * @param strName
	 */
	public Customer(String strName) {
		// Fixes the type, so requests use CustomerQueryRq, CustomerAdd and CustomerRef.
		super(Company.TYPE_CUSTOMER, strName);
	}
}
