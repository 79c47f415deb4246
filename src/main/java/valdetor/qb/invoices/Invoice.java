/*
 * Turns one stored invoice into the body of a qbXML InvoiceAdd request. The constructor calls
 * setValues, which copies the invoice number, date, PO number, customer, bill-to and ship-to
 * addresses, and builds the InvoiceItem list from the invoice lines. getXML first runs
 * setupQuickbooks, which makes sure the fixed items and the customer exist over the connection and
 * checks the header fields. Only when that setup succeeds does it join the customer, header tags,
 * addresses and item XML. Otherwise it returns null.
 */
package valdetor.qb.invoices;

import istad.chs.CHSC_PREFERENCES;
import istad.chs.UserContext;
import istad.chs.UserLogin;
import istad.chs.orders.CHSC_PO;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_INVOICELINE;
import istad.swing.Message;
import istad.util.Debug;
import istad.util.StringExtras;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import valdetor.math.BDMath;
import valdetor.qb.QBConnection;
import valdetor.qb.QBTools;
import valdetor.qb.common.Address;
import valdetor.qb.common.Customer;

public class Invoice {
	UserContext context;
	protected CHSC_INVOICE inv;
	String strInvoiceNumber;
	String strPONumber;
	Date dtInvoiceDate;
	Customer billCustomer;
	Address billTo;
	Address shipTo;	
	ArrayList<InvoiceItem> alItems;
	
	/**
	 * Gives the yyyy-MM-dd text used in TxnDate, for example 2 March 2021 becomes 2021-03-02.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
	public Invoice(UserContext context,CHSC_INVOICE inv) throws SQLException {
		this.context=context;
		this.inv=inv;
		
		setValues();
	}
	/**
	 * Each call makes a new alItems list, so calling it again rebuilds the items from the current
	 * lines instead of adding to the old list.
	 */
	public void setValues() throws SQLException {
		strInvoiceNumber=inv.getInvoiceNumber();
		
		dtInvoiceDate=inv.getInvoiceDate();
		
		try {
			// This uses the login context rather than the stored one. Any failure is only logged,
			// which leaves strPONumber null so getXML leaves out the PONumber tag.
			CHSC_PO po = inv.getPO(UserLogin.getContext());
			if(po!=null)
				strPONumber=po.getPONumber();
		} catch(Exception ex) { 
			Debug.log(ex);
		}
		
		billCustomer = new Customer(inv.getBillName());
		
		billTo = new Address("BillTo",
				inv.getBillName(),
				inv.getBillLine1(),
				inv.getBillLine2(),
				inv.getBillCity(),
				inv.getBillState(),
				inv.getBillZip());
		shipTo = new Address("ShipTo",
				inv.getShipName(),
				inv.getShipLine1(),
				inv.getShipLine2(),
				inv.getShipCity(),
				inv.getShipState(),
				inv.getShipZip());
		
		
		alItems = new ArrayList<InvoiceItem>();
		
		for(int nRow = 0;nRow < inv.getRowCount();nRow++) {
			CHSC_INVOICELINE line = inv.getLine(nRow);
			
			// Part, lot, overage and freight lines map one to one, and InvoiceItem chooses each
			// one's item type.
			if(line.isPart() || line.isLot() || line.isOverage() || line.isFreight()) {
				alItems.add(new InvoiceItem(context, line));
			} else if(line.isDeposit()) {
				// QB_ExportTax defaults to true when the preference is absent.
				if(CHSC_PREFERENCES.getPreference("QB_ExportTax", true)) {
					// Split the deposit between material and tax in proportion to the invoice totals
					BigDecimal bdMaterial = inv.getTotalPriceOfMaterial();
					BigDecimal bdTax = inv.getTotalTax();
					BigDecimal bdTotal = BDMath.add(bdMaterial,bdTax);
					BigDecimal bdTotalDeposit = line.getTotalPrice();
		
					// The deposit is split by each share of the material plus tax total. For
					// example, material 900, tax 100 and a deposit of 200 give 900*200/1000 = 180
					// for material and 100*200/1000 = 20 for tax.
					BigDecimal bdMaterialDeposit = BDMath.multiply(bdMaterial,bdTotalDeposit);
					bdMaterialDeposit = BDMath.divide(bdMaterialDeposit,bdTotal,2);
					alItems.add(new InvoiceItem(context, InvoiceItem.TYPE_MATERIAL, line.getPartNumber(), line.getDescription(), bdMaterialDeposit));
					
					BigDecimal bdTaxDeposit = BDMath.multiply(bdTax,bdTotalDeposit);
					bdTaxDeposit = BDMath.divide(bdTaxDeposit,bdTotal,2);
					alItems.add(new InvoiceItem(context, InvoiceItem.TYPE_TAX, line.getPartNumber(), line.getDescription(), bdTaxDeposit));
				} else {
					alItems.add(new InvoiceItem(context, line));
				}
			} else if(line.isTax()) {
				if(CHSC_PREFERENCES.getPreference("QB_ExportTax", true)) {
					alItems.add(new InvoiceItem(context, line));
				}
			}
		}
	}
	
	/**
	 * The checks run in order and stop at the first failure, which shows its message with no
	 * parent window. The customer is queried or added only after the shared items are ready and
	 * the header is valid. The method returns false on any failure.
	 */
	public boolean setupQuickbooks(QBConnection qbConn) throws Exception {
		boolean bSetup=false;
		
		if(InvoiceItem.setupInventoryParts(context,qbConn)) {
			if(billCustomer.isBlank()) {
				Message.msg(null,
						"Error exporting to Quickbooks",
						"The Bill To information is blank or missing the customer name. Please correct this and try again.");
			} else if(StringExtras.isBlankNULL(strInvoiceNumber)) {
				Message.msg(null,
						"Error exporting to Quickbooks",
						"The Invoice number is missing (did you save the invoice?)");
			} else if(strInvoiceNumber.length() > 11) {
				Message.msg(null,
						"Error exporting to Quickbooks",
						"The Invoice number is too long for Quickbooks (Maximum characters allowed: 11).");
			} else {
				bSetup=billCustomer.queryAndAdd(qbConn);
			}
		}
		
		return bSetup;
	}
	/**
	 * The result is the InvoiceAdd element, or null when setup failed. The date, number and PO
	 * tags are skipped when their values are null or blank.
	 */
	public String getXML(QBConnection qbConn) throws Exception {
		String strXML="";
		
		boolean bContinue=false;
		
		bContinue=setupQuickbooks(qbConn);
		
		if(bContinue) {
			strXML+=billCustomer.getXML();
			if(dtInvoiceDate!=null)
				strXML+="<TxnDate>"+format.format(dtInvoiceDate)+"</TxnDate>";
			if(!StringExtras.isBlankNULL(strInvoiceNumber))
				strXML+="<RefNumber>" + QBTools.escapeXML(strInvoiceNumber) + "</RefNumber>";
			strXML+=getBillToAddress();
			strXML+=getShipToAddress();
			if(!StringExtras.isBlankNULL(strPONumber))
				strXML+="<PONumber>" + QBTools.escapeXML(strPONumber) + "</PONumber>";
			
			// Items go out in alItems order, which is the order of the invoice rows, with each
			// split deposit giving its material line before its tax line.
			for(InvoiceItem item: alItems) {
				strXML+=item.getXML();
			}
			
			return QBTools.wrap(strXML,"InvoiceAdd");
		} else {
			return null;
		}
	}

	/**
	 * When the address gives blank XML this returns an empty string, so no empty BillAddress
	 * element is sent. getShipToAddress follows the same rule for ShipAddress.
	 */
	public String getBillToAddress() {
		String strReturn=billTo.getXML();
		
		if(!StringExtras.isBlankNULL(strReturn)) {
			return "<BillAddress>" + strReturn + "</BillAddress>";
		} else {
			return "";
		}
	}

	public String getShipToAddress() {
		String strReturn=shipTo.getXML();
		
		if(!StringExtras.isBlankNULL(strReturn)) {
			return "<ShipAddress>" + strReturn + "</ShipAddress>";
		} else {
			return "";
		}
	}
}
