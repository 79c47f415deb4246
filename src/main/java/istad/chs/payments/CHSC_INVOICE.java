/*
 * Wraps one INVOICES row, as a map keyed by column label, together with its lines, both built by
 * CHSC_INVOICE_Factory. Getters read columns straight from the map. The two totals sum line prices
 * by line type, and newAttachment keys a new attachment by the invoice's site and ID. Nothing is
 * written back to the row.
 */
package istad.chs.payments;

import ingen.oasis.swing.attachments.IAttachment;

import istad.chs.UserContext;
import istad.chs.orders.CHSC_PO;
import istad.util.StringExtras;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * An invoice and its lines. INVOICETYPE is SELL (sold to a distributor), BUY (bought from a
 * manufacturer) or CREDIT (a sales credit).
 */
public class CHSC_INVOICE {
    private final HashMap<String, Object> hmRow;
    private final List<CHSC_INVOICELINE> alLines;

    CHSC_INVOICE(HashMap<String, Object> hmRow, List<CHSC_INVOICELINE> alLines) {
        this.hmRow = hmRow;
        this.alLines = alLines;
    }

    /**
     * The cast expects a string column, and a missing column gives null.
     */
    private String get(String strColumn) {
        return (String) hmRow.get(strColumn);
    }

    public String getInvoiceNumber() {
        return get("INVOICENUMBER");
    }

    public Date getInvoiceDate() {
        return (Date) hmRow.get("INVOICEDATE");
    }

    /**
     * Any other type, or a null one, makes both isBuy and isCredit false.
     */
    public boolean isBuy() {
        return "BUY".equals(get("INVOICETYPE"));
    }

    public boolean isCredit() {
        return "CREDIT".equals(get("INVOICETYPE"));
    }

    public String getManufacturerID() {
        return get("MANUFACTURERID");
    }

    public String getDistributorID() {
        return get("DISTRIBUTORID");
    }

    public int getRowCount() {
        return alLines.size();
    }

    /**
     * nRow counts from 0 up to getRowCount() - 1, in LINENUMBER order.
     */
    public CHSC_INVOICELINE getLine(int nRow) {
        return alLines.get(nRow);
    }

    /** The purchase order, or null when the invoice names none. */
    public CHSC_PO getPO(UserContext context) {
        // A null, empty or whitespace-only PONUMBER gives null, and the context is not used.
        return StringExtras.isBlankNULL(get("PONUMBER")) ? null : new CHSC_PO(get("PONUMBER"));
    }

    public String getBillName() {
        return get("BILLNAME");
    }

    public String getBillLine1() {
        return get("BILLLINE1");
    }

    public String getBillLine2() {
        return get("BILLLINE2");
    }

    public String getBillCity() {
        return get("BILLCITY");
    }

    public String getBillState() {
        return get("BILLSTATE");
    }

    public String getBillZip() {
        return get("BILLZIP");
    }

    public String getShipName() {
        return get("SHIPNAME");
    }

    public String getShipLine1() {
        return get("SHIPLINE1");
    }

    public String getShipLine2() {
        return get("SHIPLINE2");
    }

    public String getShipCity() {
        return get("SHIPCITY");
    }

    public String getShipState() {
        return get("SHIPSTATE");
    }

    public String getShipZip() {
        return get("SHIPZIP");
    }

    /** The total of the part, lot and overage lines. */
    public BigDecimal getTotalPriceOfMaterial() {
        // The sum starts from zero, so an invoice with no such lines totals 0. For lines PART
        // 10.00, LOT 5.50 and TAX 1.20 the result is 15.50. Each counted line must have a
        // TOTALPRICE, because adding null throws.
        BigDecimal bdTotal = BigDecimal.ZERO;
        for (CHSC_INVOICELINE line : alLines) {
            if (line.isPart() || line.isLot() || line.isOverage()) {
                bdTotal = bdTotal.add(line.getTotalPrice());
            }
        }
        return bdTotal;
    }

    /** The total of the tax lines. */
    public BigDecimal getTotalTax() {
        // For the same lines the tax total is 1.20.
        BigDecimal bdTotal = BigDecimal.ZERO;
        for (CHSC_INVOICELINE line : alLines) {
            if (line.isTax()) {
                bdTotal = bdTotal.add(line.getTotalPrice());
            }
        }
        return bdTotal;
    }

    /** A new, unsaved attachment of this invoice. */
    public IAttachment newAttachment(UserContext context) {
        // INVOICEID must be present, because it is unboxed to the int ID. The attachment stays
        // unsaved until its save is called.
        return new CHSC_INVOICE_ATTACHMENTS(get("SITEID"), (Integer) hmRow.get("INVOICEID"));
    }
}
