package istad.chs.orders;

/**
 * The purchase order an invoice answers.
 */
public class CHSC_PO {
    private final String strPONumber;

    public CHSC_PO(String strPONumber) {
        this.strPONumber = strPONumber;
    }

    public String getPONumber() {
        return strPONumber;
    }
}
