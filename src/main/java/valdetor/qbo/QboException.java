/*
 * Checked exception carrying a QboExceptionType; ExportInvoice tests that type to choose between
 * reauthorizing and reporting the error.
 */
package valdetor.qbo;

public class QboException extends Exception {

    public enum QboExceptionType {
        MISSING_QBO_ID,
        REAUTHORIZATION_NEEDED,
        ALREADY_TRANSMITTED;
    }

    private final QboExceptionType type;

    public QboException(QboExceptionType type) {
        this.type = type;
    }

    public QboExceptionType getType() {
        return type;
    }

}
