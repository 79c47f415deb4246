package valdetor.qb;

import istad.swing.Message;

import java.util.ArrayList;
import java.util.HashMap;

import valdetor.util.NString;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs one QuickBooks name search on its own thread and hands the resulting table model to the
 * dialog. strType must be an element prefix such as "Customer" or "Vendor", because it is pasted
 * into tag names unescaped.
 */
public class CompanyQuery implements Runnable{

    CompanyQueryDialog dlg;

    String strType, strSearch;

    QBConnection qbConn;

    public CompanyQuery(CompanyQueryDialog dlg, QBConnection qbConn, String strType, String strSearch){

        this.dlg = dlg;
        this.qbConn = qbConn;
        this.strType = strType;
        this.strSearch = strSearch;
    }

    @Override
    public void run(){

        try{

            //build xml for dispatch to QB
            String strXML = getXML();

            //call qb
            String strResponse = qbConn.dispatch(strXML);
            
            //parse the response
            ArrayList<HashMap<String,String>> alCompanies = parse(strResponse);

            // alCompanies is null when the status is not OK or nothing matched; the model turns
            // that into an empty list, so the table is cleared.
            CompanyTableModel model = new CompanyTableModel(alCompanies);
                    
            //build the table model and send to the dialog
            dlg.setTableModel( model );
        }
        catch(Exception ex){
            // Connection and parse failures clear the table of an earlier search's results and are
            // shown to the user.
            dlg.setTableModel( new CompanyTableModel(null) );
            Message.msg(dlg, "QuickBooks Query Failed", ex);
        }
    }

    public String getSearch(){
        // Escaped because the text goes inside the Name element, where user input could otherwise
        // break the request XML.
        return QBTools.escapeXML(strSearch);
    }
    
    private String getXML(){
        // For strType "Vendor" this builds a VendorQueryRq with a Contains name filter, and the
        // reply is read from VendorQueryRs and its VendorRet elements.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"+
        "<QBXML><QBXMLMsgsRq onError=\"stopOnError\"><" + strType+ "QueryRq>" +
                "<NameFilter><MatchCriterion>Contains</MatchCriterion><Name>" +
                getSearch() + "</Name></NameFilter>" +
        "</" + strType + "QueryRq></QBXMLMsgsRq></QBXML>";
    }

    private ArrayList<HashMap<String,String>> parse(String strXMLResponse){

        ArrayList<HashMap<String,String>> alItems = null;
        // Returns -1 if the response has no matching Rs element or cannot be parsed, which ends up
        // in the error message below.
        int nStatus = QBResponse.getStatusCode(strXMLResponse, strType + "QueryRs");

        if( nStatus == QBResponse.STATUS_OK ){

            //the current type of node we are looking for: CustomerRet, VendorRet, etc

            /*
            We don't need to look for a custom one for Vendors and Customers because QB uses
            CompanyName for Vendors and Name for customers which is exactly what we need
            */

            //find the column names we want to retrieve
            //TODO: Change this and the mapping functions to a multi-dim array or class that ties
            //an XML name to a display name AND the XML name
            //  EX: Type: VendorRet    XML Name = CompanyName   Display Name = Company
            NodeList nodes= QBResponse.getMatching(strXMLResponse, strType+"Ret");

            // A null list means the XML failed to parse, and an empty one means no matches; both
            // leave alItems null.
            if(nodes != null && nodes.getLength() > 0){

                alItems = new ArrayList<HashMap<String,String>>();

                for (int i = 0; i < nodes.getLength(); i++)  {

                    Node node = nodes.item(i);

                    //only display values we are expecting
                    NodeList vals = node.getChildNodes();

                    String strCompany = QBResponse.getValue(vals, "CompanyName");

                    // Falls back to Name when there is no usable CompanyName.
                    if( NString.blank(strCompany) ){
                        strCompany = QBResponse.getValue(vals, "Name");
                    }

                    String strListID = QBResponse.getValue(vals, "ListID");

                    String strFullName = QBResponse.getValue(vals, "FullName");

                    // FullName falls back to Name as well; it is the value the dialog returns.
                    if( NString.blank(strFullName)  ){
                        strFullName = QBResponse.getValue(vals, "Name");
                    }

                    HashMap<String,String> hm = new HashMap<String,String>();
                    hm.put("CompanyName", strCompany);
                    hm.put("ListID", strListID);
                    hm.put("FullName", strFullName);

                    alItems.add(hm);
                }
            }
        } else {
            //notify the user
            Message.msg(dlg, "QuickBooks Query Failed",
                    "QuickBooks returned the error code: " + nStatus + "\n\n. Please try again or contact OASIS Support.");
        }

        // Null unless the status was OK and at least one Ret element was found.
        return alItems;
    }

}
