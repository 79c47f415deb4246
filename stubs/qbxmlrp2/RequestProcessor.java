/*
 * Stand-in for QuickBooks Desktop behind its QBXMLRP2.RequestProcessor COM object, which needs
 * Windows and QuickBooks. Reached through the JACOB stand-in's Dispatch. Its company lives as long
 * as the JVM: the lists Customer, Vendor, ItemNonInventory and Account, and the transactions
 * added. It reads qbXML requests with the JDK's DOM and answers every *Rq with a *Rs carrying
 * requestID, statusCode, statusSeverity and statusMessage.
 */
package qbxmlrp2;

import com.jacob.com.ComFailException;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RequestProcessor {
    private static final String[] LISTS = {"Customer", "Vendor", "ItemNonInventory", "Account"};
    private static final List<String> TRANSACTIONS = List.of("InvoiceAdd", "BillAdd", "CreditMemoAdd",
            "ReceivePaymentAdd", "CheckAdd");
    /** The lists a reference names an entry of, by the reference's element name. */
    private static final Map<String, String[]> REFS = Map.of("ItemRef", new String[] {"ItemNonInventory"},
            "AccountRef", new String[] {"Account"}, "CustomerRef", new String[] {"Customer"},
            "VendorRef", new String[] {"Vendor"}, "PayeeEntityRef", new String[] {"Vendor", "Customer"});

    /** List name, then the entry's name in lower case, then its fields in answer order. */
    private static final Map<String, Map<String, Map<String, String>>> COMPANY = new LinkedHashMap<>();
    /** Each transaction's TxnID, Type, RefNumber and TotalAmount. */
    private static final List<Map<String, String>> TXNS = new ArrayList<>();
    private static int nNextID = 1;
    /** Whether QuickBooks is running; while it is not, no connection opens. */
    public static volatile boolean bRunning = true;

    static {
        reset();
    }

    private boolean bOpen;
    private String strTicket;

    /** Empties the company, with QuickBooks running. */
    public static synchronized void reset() {
        bRunning = true;
        for (String strList : LISTS) {
            COMPANY.put(strList, new LinkedHashMap<>());
        }
        TXNS.clear();
    }

    /** One COM method call; returns what the method returns, or null. */
    public String call(String strMethod, Object[] args) {
        // The arguments of OpenConnection2 and BeginSession are ignored here, so any application
        // ID, name or company file is accepted and reaches this one company.
        switch (strMethod) {
            case "OpenConnection2":
                if (!bRunning) {
                    throw new ComFailException("Could not start QuickBooks.");
                }
                bOpen = true;
                return null;
            case "BeginSession":
                if (!bOpen) {
                    throw new ComFailException("A connection has not been opened.");
                }
                strTicket = UUID.randomUUID().toString();
                return strTicket;
            case "ProcessRequest":
                if (strTicket == null || !strTicket.equals(String.valueOf(args[0]))) {
                    throw new ComFailException("The ticket parameter is invalid: no session has begun.");
                }
                return process(String.valueOf(args[1]));
            case "EndSession":
                strTicket = null;
                return null;
            case "CloseConnection":
                bOpen = false;
                return null;
            default:
                throw new ComFailException("Unknown name: " + strMethod);
        }
    }

    private static synchronized String process(String strXML) {
        try {
            Document rq = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(strXML)));
            Document rs = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element msgs = append(append(rs, "QBXML"), "QBXMLMsgsRs");
            for (Element el : children(rq.getElementsByTagName("QBXMLMsgsRq").item(0))) {
                String strType = el.getTagName().replaceAll("Rq$", "");
                Element out = append(msgs, strType + "Rs");
                out.setAttribute("requestID", el.getAttribute("requestID"));
                status(out, 0, "Status OK");
                answer(strType, el, out);
                if (!out.getAttribute("statusCode").matches("[01]")) {
                    // This stub always stops at the first error and ignores the onError attribute
                    // of QBXMLMsgsRq; QuickBooks carries on with later requests when that
                    // attribute is continueOnError.
                    break; // stopOnError
                }
            }
            StringWriter sw = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(rs), new StreamResult(sw));
            return sw.toString();
        } catch (Exception ex) {
            throw new ComFailException("QuickBooks found an error when parsing the provided XML text stream: " + ex);
        }
    }

    private static void answer(String strType, Element rq, Element out) {
        String strBase = strType.replaceAll("(Query|Add)$", "");
        Map<String, Map<String, String>> list = COMPANY.get(strBase);
        if (list != null && strType.endsWith("Query")) {
            queryList(strBase, list, rq, out);
        } else if (list != null) {
            addToList(strBase, list, child(rq, strType), out);
        } else if (TRANSACTIONS.contains(strType)) {
            addTransaction(strType, child(rq, strType), out);
        } else if (strType.equals("InvoiceQuery") || strType.equals("BillQuery")) {
            for (Map<String, String> txn : TXNS) {
                // Only a RefNumber filter is applied here. A query without one matches only
                // transactions whose RefNumber is empty, whereas QuickBooks returns every
                // transaction of that type.
                if (txn.get("Type").equals(strBase + "Add") && txn.get("RefNumber").equals(text(rq, "RefNumber"))) {
                    ret(out, strBase + "Ret", txn);
                }
            }
        } else {
            status(out, 3250, "The request " + strType + " is not supported here.");
        }
        if (out.getAttribute("statusCode").equals("0") && strType.endsWith("Query") && !out.hasChildNodes()) {
            status(out, 1, "A query request did not find a matching object in QuickBooks");
        }
    }

    private static void queryList(String strBase, Map<String, Map<String, String>> list, Element rq, Element out) {
        List<String> alNames = new ArrayList<>();
        for (Element el : children(rq)) {
            if (el.getTagName().equals("FullName")) {
                alNames.add(el.getTextContent().toLowerCase());
            }
        }
        Element filter = child(rq, "NameFilter");
        // NameFilter always matches by substring here, and its MatchCriterion (StartsWith,
        // Contains or EndsWith) is ignored.
        String strContains = filter == null ? null : text(filter, "Name").toLowerCase();
        for (Map.Entry<String, Map<String, String>> entry : list.entrySet()) {
            if (alNames.isEmpty() ? strContains == null || entry.getKey().contains(strContains)
                    : alNames.contains(entry.getKey())) {
                ret(out, strBase + "Ret", entry.getValue());
            }
        }
    }

    private static void addToList(String strBase, Map<String, Map<String, String>> list, Element add, Element out) {
        String strName = text(add, "Name");
        if (list.containsKey(strName.toLowerCase())) {
            status(out, 3100, "The name \"" + strName + "\" of the list element is already in use.");
            return;
        }
        Map<String, String> entry = new LinkedHashMap<>();
        // Answers carry only ListID, Name, FullName and CompanyName; QuickBooks returns the whole
        // entry, with fields such as TimeCreated and EditSequence.
        entry.put("ListID", "80000" + nNextID++ + "-1");
        entry.put("Name", strName);
        entry.put("FullName", strName);
        if (child(add, "CompanyName") != null) {
            entry.put("CompanyName", text(add, "CompanyName"));
        }
        list.put(strName.toLowerCase(), entry);
        ret(out, strBase + "Ret", entry);
    }

    private static void addTransaction(String strType, Element add, Element out) {
        BigDecimal bdTotal = BigDecimal.ZERO;
        NodeList all = add.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element el = (Element) all.item(i);
            String strTag = el.getTagName();
            if (REFS.containsKey(strTag) && !inLists(REFS.get(strTag), text(el, "FullName"))) {
                status(out, 3140, "There is an invalid reference to QuickBooks " + String.join(" or ", REFS.get(strTag))
                        + " \"" + text(el, "FullName") + "\" in the " + strType + ".");
                return;
            } else if (strTag.equals("TxnID") && TXNS.stream().noneMatch(t -> t.get("TxnID").equals(el.getTextContent()))) {
                status(out, 3140, "There is an invalid reference to QuickBooks transaction \"" + el.getTextContent()
                        + "\" in the " + strType + ".");
                return;
            } else if (strTag.equals("Amount") || strTag.equals("PaymentAmount")) {
                // Only explicit Amount and PaymentAmount elements count toward TotalAmount here.
                // QuickBooks also works out a line's amount from Quantity and Rate and adds sales
                // tax.
                bdTotal = bdTotal.add(new BigDecimal(el.getTextContent().trim()));
            }
        }
        Map<String, String> txn = new LinkedHashMap<>();
        txn.put("TxnID", nNextID++ + "-" + System.currentTimeMillis() / 1000);
        txn.put("RefNumber", child(add, "RefNumber") == null ? "" : text(add, "RefNumber"));
        txn.put("TotalAmount", bdTotal.toPlainString());
        ret(out, strType.replaceAll("Add$", "Ret"), txn);
        txn.put("Type", strType);
        TXNS.add(txn);
    }

    private static boolean inLists(String[] lists, String strFullName) {
        for (String strList : lists) {
            if (COMPANY.get(strList).containsKey(strFullName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private static void ret(Element out, String strName, Map<String, String> fields) {
        Element ret = append(out, strName);
        fields.forEach((k, v) -> append(ret, k).setTextContent(v));
    }

    private static void status(Element out, int nCode, String strMessage) {
        out.setAttribute("statusCode", Integer.toString(nCode));
        out.setAttribute("statusSeverity", nCode <= 1 ? "Info" : "Error");
        out.setAttribute("statusMessage", strMessage);
    }

    private static Element append(Node parent, String strName) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        return (Element) parent.appendChild(doc.createElement(strName));
    }

    private static List<Element> children(Node parent) {
        List<Element> al = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                al.add((Element) n);
            }
        }
        return al;
    }

    private static Element child(Element parent, String strName) {
        for (Element el : children(parent)) {
            if (el.getTagName().equals(strName)) {
                return el;
            }
        }
        return null;
    }

    /** The text of the named child, or "" when there is none. */
    private static String text(Element parent, String strName) {
        Element el = child(parent, strName);
        return el == null ? "" : el.getTextContent().trim();
    }
}
