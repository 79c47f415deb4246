/*
 * Wraps one INVOICELINES row as a map. The is methods compare LINETYPE with a fixed name, and the
 * getters each read a single column.
 */
package istad.chs.payments;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * One line of an invoice. LINETYPE says what it is: PART, LOT, OVERAGE, DEPOSIT, FREIGHT, TAX,
 * or another type that the exports skip.
 */
public class CHSC_INVOICELINE {
    private final HashMap<String, Object> hmRow;

    CHSC_INVOICELINE(HashMap<String, Object> hmRow) {
        this.hmRow = hmRow;
    }

    private boolean isType(String strType) {
        // Calling equals on the constant makes a null or missing LINETYPE give false for every
        // type.
        return strType.equals(hmRow.get("LINETYPE"));
    }

    public boolean isPart() {
        return isType("PART");
    }

    public boolean isLot() {
        return isType("LOT");
    }

    public boolean isOverage() {
        return isType("OVERAGE");
    }

    public boolean isDeposit() {
        return isType("DEPOSIT");
    }

    public boolean isFreight() {
        return isType("FREIGHT");
    }

    public boolean isTax() {
        return isType("TAX");
    }

    public String getPartNumber() {
        return (String) hmRow.get("PARTNUMBER");
    }

    public String getDescription() {
        return (String) hmRow.get("DESCRIPTION");
    }

    public int getQuantity() {
        Number n = (Number) hmRow.get("QUANTITY");
        // A null quantity reads as 0, and intValue drops any fraction, so 2.75 gives 2.
        return n == null ? 0 : n.intValue();
    }

    public BigDecimal getTotalPrice() {
        // This is null when the column is null.
        return (BigDecimal) hmRow.get("TOTALPRICE");
    }

    public String getManufacturerID() {
        return (String) hmRow.get("MANUFACTURERID");
    }
}
