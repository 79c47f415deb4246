/*
 * Represents one invoice line in qbXML and makes sure the non-inventory items it refers to exist.
 * setupInventoryParts calls queryAndAdd for the fixed material, tax and freight item names, and
 * optionally for one item per product type. queryAndAdd queries for an item and, if the query is
 * not OK, makes sure the Sales account exists and then adds the item at price 0.00. An item is
 * built either from a stored invoice line, which setValues classifies, or directly from a type,
 * part number, description and amount. getXML then writes that item as an InvoiceLineAdd element.
 */
package valdetor.qb.invoices;

import istad.chs.CHSC_PREFERENCES;
import istad.chs.UserContext;
import istad.chs.payments.CHSC_INVOICELINE;
import istad.chs.supervisor.CHSC_MANUFACTURERS;
import istad.chs.supervisor.CHSC_MANUFACTURERS_Factory;
import istad.chs.supervisor.CHSC_MANUFACTURER_PRODUCTTYPE;
import istad.util.StringExtras;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;

import valdetor.qb.QBConnection;
import valdetor.qb.QBResponse;
import valdetor.qb.QBTools;
import valdetor.qb.QBVersion;

public class InvoiceItem {
	/**
	 * These strings are the FullName of the shared non-inventory items, and each exported line
	 * refers to one of them unless QB_ITEM_IS_CATALOG is on.
	 */
	public static final String TYPE_MATERIAL="OASIS-MATERIAL";
	public static final String TYPE_LOT="OASIS-LOT";
	public static final String TYPE_TAX="OASIS-TAX";
	public static final String TYPE_FREIGHT="OASIS-FREIGHT";
	
	UserContext context;
	protected CHSC_INVOICELINE line;
	String strItemType;
	String strItem;
	String strDescription;
	BigDecimal bdPrice;
	/**
	 * This stays 0 for items made by the five-argument constructor, so the split deposit lines go
	 * out with Quantity 0.
	 */
	int nQuantity;
	
	/**
	 * Always gives two decimals and at least one integer digit, for example 12.5 becomes 12.50 and
	 * 0.3 becomes 0.30.
	 */
	DecimalFormat dFormat = new DecimalFormat("##########0.00");
	
	/**
	 * line stays null here and setValues is not run, so the given type and amount are used as they
	 * are.
	 */
	public InvoiceItem(UserContext context, String strType, String strItem, String strDescription, BigDecimal bdPrice) {
		this.context=context;
		this.strItemType=strType;
		this.strItem=strItem;
		this.strDescription=strDescription;
		this.bdPrice=bdPrice;
	}
	/**
	 * The three base items are checked in order, and the chain stops at the first failure.
	 * Product-type items are only checked after all three succeed, and their results do not change
	 * the return value.
	 */
	public static boolean setupInventoryParts(UserContext context,QBConnection qbConn) throws Exception {
		boolean bSetup=false;
		
		if(InvoiceItem.queryAndAdd(qbConn,TYPE_MATERIAL)) {
			if(InvoiceItem.queryAndAdd(qbConn,TYPE_TAX)) {
				bSetup=InvoiceItem.queryAndAdd(qbConn,TYPE_FREIGHT);
			}
		}
		
		if(bSetup && CHSC_PREFERENCES.getPreference("QB_USE_PRODUCT_TYPES", false)) {
			CHSC_MANUFACTURER_PRODUCTTYPE[] types = CHSC_MANUFACTURER_PRODUCTTYPE.getAll(context.getAnyConnection());

			
			for(CHSC_MANUFACTURER_PRODUCTTYPE type:types) {
				queryAndAdd(qbConn,"OASIS-"+type.getProductType());
			}
		}			
		return bSetup;
	}
	/**
	 * STATUS_OK on the query means the item already exists. Otherwise the Sales income account is
	 * made sure of, and the item is added at price 0.00 under Sales. The method returns true only
	 * if that query or add succeeds.
	 */
	public static boolean queryAndAdd(QBConnection qbConn,String strType) throws Exception {
		String strXML="<?xml version=\"1.0\"?>"+
"<?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"+
"<QBXML>"+
	"<QBXMLMsgsRq onError=\"stopOnError\">"+
		"<ItemNonInventoryQueryRq requestID=\"1\">"+
			"<FullName>"+QBTools.escapeXML(strType)+"</FullName>"+
		"</ItemNonInventoryQueryRq>"+
	"</QBXMLMsgsRq>"+
"</QBXML>";
		
		String strResponse=qbConn.dispatch(strXML);

		System.out.println(strResponse);
		
		{
		  // A status of STATUS_OK means the item already exists, so none of the account or add
		  // requests below are sent.
		  int nResponse=QBResponse.getStatusCode(strResponse,"ItemNonInventoryQueryRs");
		
		  if(nResponse==QBResponse.STATUS_OK) {
			  return true;
		  }
		}

		// Make sure the Sales income account exists before adding the item
		String strQuery =
	"<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
	"<?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"+
	"<QBXML>"+
	  "<QBXMLMsgsRq onError=\"stopOnError\">"+
	    "<AccountQueryRq>"+
	      "<FullName>Sales</FullName>"+
	    "</AccountQueryRq>"+
	  "</QBXMLMsgsRq>"+ 
	"</QBXML>";
		String strQueryRsp = qbConn.dispatch(strQuery);
		System.out.println(strQueryRsp);
		
		{
			int nRes =QBResponse.getStatusCode(strQueryRsp,"AccountQueryRs");
			
			// The item add below runs whichever status comes back from this account add.
			if(nRes!=QBResponse.STATUS_OK) {
				String strAddReq =
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
			"<?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"+
			"<QBXML>"+
			  "<QBXMLMsgsRq onError=\"stopOnError\">"+
			    "<AccountAddRq>"+
			      "<AccountAdd>"+
			        "<Name>Sales</Name>"+
			        "<IsActive>1</IsActive>"+
			        "<AccountType>Income</AccountType>"+
			        "<AccountNumber>1090001</AccountNumber>"+
			      "</AccountAdd>"+
			    "</AccountAddRq>"+
			  "</QBXMLMsgsRq>"+
			"</QBXML>";
				String strAddRsp = qbConn.dispatch(strAddReq);
				System.out.println(strAddRsp);
			}
		}
		// Every item type is added with the same description and a price of 0.00, because each
		// invoice line carries its own amount.
		strXML="<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
"<?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"+
"<QBXML>"+
	"<QBXMLMsgsRq onError=\"stopOnError\">"+
		"<ItemNonInventoryAddRq>"+
                         "<ItemNonInventoryAdd>"+
                            "<Name >"+QBTools.escapeXML(strType)+"</Name>"+
                           "<SalesOrPurchase>"+
                                "<Desc>Material Item</Desc>"+
                                "<Price>0.00</Price>"+
                               "<AccountRef>"+
                                    "<FullName>Sales</FullName>"+
                                "</AccountRef>"+
                            "</SalesOrPurchase>"+
                        "</ItemNonInventoryAdd>"+
                    "</ItemNonInventoryAddRq>"+
		"</QBXMLMsgsRq>"+
"</QBXML>";
		strResponse=qbConn.dispatch(strXML);
		System.out.println(strResponse);
		
		{
			int nResponse=QBResponse.getStatusCode(strResponse,"ItemNonInventoryAddRs");
			
			if(nResponse==QBResponse.STATUS_OK) {
				return true;
			}
		}
		return false;
	}
	
	public InvoiceItem(UserContext context,CHSC_INVOICELINE line) throws SQLException {
		this.context=context;
		this.line=line;
		setValues();
	}
	/**
	 * Part, deposit, lot and overage lines become material, with their own quantity. Tax and
	 * freight lines get quantity 1. Any other kind returns early, which leaves strItemType null so
	 * getXML writes an empty InvoiceLineAdd. Deposit lines only get here when they are not split.
	 */
	public void setValues() throws SQLException {
		if(!line.isPart() && !line.isDeposit() && !line.isLot() && !line.isOverage()) {
			if(line.isTax()) {
				strItemType=TYPE_TAX;
				nQuantity=1;
			} else if(line.isFreight()) {
				strItemType=TYPE_FREIGHT;
				nQuantity=1;
			} else {
				return;
			}
		} else {
			strItemType=TYPE_MATERIAL;
			
			if(CHSC_PREFERENCES.getPreference("QB_USE_PRODUCT_TYPES", false)) {
				// A manufacturer product type of, say, Tile gives OASIS-Tile, the same name
				// setupInventoryParts creates for that type. If the manufacturer is missing or its
				// product type is blank, the type stays OASIS-MATERIAL.
				CHSC_MANUFACTURERS mfg = CHSC_MANUFACTURERS_Factory.getInstance().getManufacturer(context, line.getManufacturerID());
				
				if(mfg!=null) {
					if(!StringExtras.isBlankNULL(mfg.getProductType())) {
						strItemType="OASIS-" + mfg.getProductType();
					}
				}
			}
			
			nQuantity=line.getQuantity();
		}
		
		strItem=line.getPartNumber();
		strDescription=line.getDescription();
		bdPrice=line.getTotalPrice();
	}
	
	public String getXML() {
		String strXML="";
		
		if(!StringExtras.isBlankNULL(strItemType)) {
		
			// With QB_ITEM_IS_CATALOG on, ItemRef holds the part number and Desc holds the line
			// description. Otherwise ItemRef holds the item type and Desc holds the part number.
			if(CHSC_PREFERENCES.getPreference("QB_ITEM_IS_CATALOG", false)) {
				strXML+="<ItemRef><FullName>" + QBTools.escapeXML(strItem) + "</FullName></ItemRef>";
				strXML+="<Desc>" + (QBTools.escapeXML(strDescription)) + "</Desc>";
			} else {
				strXML+="<ItemRef><FullName>" + QBTools.escapeXML(strItemType) + "</FullName></ItemRef>";
				strXML+="<Desc>" + (QBTools.escapeXML(strItem)) + "</Desc>";
			}
			
			strXML+="<Quantity>" + nQuantity + "</Quantity>";
			// A null amount is replaced and stored as zero, so it is written as 0.00.
			if(bdPrice==null) {
				bdPrice=BigDecimal.ZERO;
			}
			strXML+="<Amount>" + dFormat.format(bdPrice.doubleValue()) + "</Amount>";
		}
		
		return "<InvoiceLineAdd>" + strXML + "</InvoiceLineAdd>";
	}
}
