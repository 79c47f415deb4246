/*
 * Parses QuickBooks XML responses with the JDK DOM parser, with external entities turned off.
 * getMatching parses a string and returns the elements with a given tag name, or null when parsing
 * fails; getStatusCode and the String form of getValue build on it, parsing the whole response
 * again on each call. The NodeList and Node forms of getValue scan only direct children and read
 * an element's first child when the element has no node value itself. The constructor parses once
 * and keeps the status code, request ID and status message of the first base element.
 */
package valdetor.qb;

import istad.util.Debug;
import istad.util.StringExtras;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses QuickBooks Response XML
 */
public class QBResponse {
    //some common status codes and ranges...

    public static final int STATUS_OK = 0,
            STATUS_NOMATCH = 1,
            STATUS_NOOBJECTS = 500,
            STATUS_NOFIELD = 501,
            STATUSRANGE_WARNINGS = 500,
            STATUSRANGE_GENERALERR = 1000,
            STATUSRANGE_UNSUPPORTED = 2000,
            STATUSRANGE_ERROR = 3000;

    /** The base status code as the request might of had many responses */
    int nStatusCode = -1, nRequestID = -1;

    String strStatusMessage;
    Document doc;
    String strBaseElement;

    /**
     * Reads the statusCode attribute of the first element named strBaseElement, such as
     * CustomerQueryRs; -1 means that element was not found or the XML did not parse. A missing
     * statusCode attribute or a non-numeric value throws out of this method instead of giving -1.
     */
    public static int getStatusCode(String strXML, String strBaseElement){
        NodeList nodes= getMatching(strXML, strBaseElement);

        if(nodes!= null && nodes.getLength()>= 1){

            NamedNodeMap nnm= nodes.item(0).getAttributes();

            Node nodeStatus= nnm.getNamedItem("statusCode");
            String strStatusCode= nodeStatus.getNodeValue();

            return Integer.parseInt(strStatusCode);
        }
        
        return -1;
    }
    /**
     * Takes the first element of that name anywhere in the document; an element's own node value
     * is null, so the first child's value is returned, e.g. <Name>abc</Name> gives abc. An empty
     * element gives null.
     */
    public static String getValue(String strXML, String strElement){
        NodeList nodes= getMatching(strXML, strElement);

        if(nodes!= null && nodes.getLength()>= 1){

            //can only be one
            Node node= nodes.item(0);
            String strValue= node.getNodeValue();

            if( strValue == null && node != null ){
                if( node.hasChildNodes() ){
                    //try looking at the first child
                    Node text = node.getChildNodes().item(0);
                    strValue = text.getNodeValue();
                }
            }

            return strValue;
        }

        return null;
    }

    /**
     * Looks only at the given nodes, not their descendants, and returns the first match;
     * CompanyQuery passes the children of one Ret element, so a nested element of the same name is
     * not reached. Null means no match or an empty element.
     */
    public static String getValue(NodeList nodes, String strElement){

        for(int i=0;i< nodes.getLength();i++){
            
            Node node = nodes.item(i);

            if( node.getNodeName().equals(strElement) ){

                String strValue = node.getNodeValue();

                if( strValue == null && node != null ){
                    if( node.hasChildNodes() ){
                        //try looking at the first child
                        Node text = node.getChildNodes().item(0);
                        strValue = text.getNodeValue();
                    }
                }

                return strValue;
            }
        }

        return null;
    }

    /**
     * Same search as the NodeList form, over the direct children of parentNode.
     */
    public static String getValue(Node parentNode, String strElement){

        for(int i=0;i< parentNode.getChildNodes().getLength();i++){

            Node node = parentNode.getChildNodes().item(i);

            if( node.getNodeName().equals(strElement) ){

                String strValue = node.getNodeValue();

                if( strValue == null && node != null ){
                    if( node.hasChildNodes() ){
                        //try looking at the first child
                        Node text = node.getChildNodes().item(0);
                        strValue = text.getNodeValue();
                    }
                }

                return strValue;
            }
        }

        return null;
    }

    /**
     * Each call parses the full string again into a fresh document. Parse failures are logged and
     * give null, which callers treat the same as no match.
     */
    public static NodeList getMatching(String strXML, String strElement){

        // Get the root element
        try {

            DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
            // no external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db= dbf.newDocumentBuilder();
            InputSource is= new InputSource(new StringReader(strXML));
            Document doc = db.parse(is);
            // Merges adjacent text nodes, so the first-child reads in getValue see an element's
            // whole text rather than a fragment.
            doc.getDocumentElement().normalize();
            return doc.getElementsByTagName(strElement);

        } catch (Exception ex) {
            Debug.log(ex);
        }

        return null;
    }

    /**
     * Errors are logged, not thrown, so a caller can get an object whose codes remain -1 and whose
     * message is null.
     */
    public QBResponse(String strXML, String strBaseElement){

        // Get the root element
        try {
            this.strBaseElement = strBaseElement;

            //Get document
            DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
            // no external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db= dbf.newDocumentBuilder();
            InputSource is= new InputSource(new StringReader(strXML));
            doc= db.parse(is);
            doc.getDocumentElement().normalize();

            NodeList nodes= doc.getElementsByTagName(strBaseElement);

            //prep to extract data
            if(nodes!= null && nodes.getLength()>= 1){

                //can only be one
                NamedNodeMap nnm= nodes.item(0).getAttributes();

                Node nodeStatus= nnm.getNamedItem("statusCode");
                String strStatusCode= nodeStatus.getNodeValue();

                // All three attributes are fetched before any value is parsed, so a missing
                // requestID or statusMessage attribute ends in the catch and leaves nStatusCode at
                // -1 as well.
                Node nodeRequestID = nnm.getNamedItem("requestID");
                String strRequestID = nodeRequestID.getNodeValue();

                Node nodeMessage = nnm.getNamedItem("statusMessage");
                strStatusMessage = nodeMessage.getNodeValue();


                //valid values exist ?
                if(!StringExtras.isBlankNULL(strStatusCode)){
                    // A blank statusCode attribute leaves nStatusCode at -1.
                    nStatusCode= Integer.parseInt(strStatusCode);
                }

                if(!StringExtras.isBlankNULL(strRequestID)){
                    nRequestID= Integer.parseInt(strRequestID);
                }
            }
        } catch(Exception ex) {
            Debug.log("Error parsing response XML");
            Debug.log(ex);
        }
    }   
}
