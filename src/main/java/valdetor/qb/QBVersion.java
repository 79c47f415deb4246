package valdetor.qb;

/**
 * Inserted into the qbxml processing instruction of every request built here.
 */
public class QBVersion {
    /**
     * The QuickBooks Schema Version used
     */
    public static final String QB_VERSION = "3.0";
    
}
