package valdetor.qb;

/**
 * Helpers for building qbXML requests.
 */
public class QBTools {

    /** Escapes the five XML entities; null gives "". */
    public static String escapeXML(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Wraps the body of a strType element into a whole request for the strType + "Rq" message. */
    public static String wrap(String strXML, String strType) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<?qbxml version=\"" + QBVersion.QB_VERSION + "\"?>"
                + "<QBXML><QBXMLMsgsRq onError=\"stopOnError\"><" + strType + "Rq><" + strType + ">"
                + strXML
                + "</" + strType + "></" + strType + "Rq></QBXMLMsgsRq></QBXML>";
    }
}
