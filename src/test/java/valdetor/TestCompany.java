package valdetor;

import istad.chs.UserContext;
import istad.chs.UserLogin;
import istad.chs.payments.CHSC_INVOICE;
import istad.chs.payments.CHSC_INVOICE_Factory;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import qbxmlrp2.RequestProcessor;
import valdetor.qb.QBConnection;

/**
 * The tests' company: the rows of stubs/company.sql in the in-memory database, and an empty
 * QuickBooks behind the stand-in.
 */
public class TestCompany {

    /** Loads the stand-in rows into an emptied database, empties QuickBooks, and gives the user's context. */
    public static UserContext reset() throws Exception {
        UserContext context = UserLogin.getContext();
        sql("DROP ALL OBJECTS");
        sql("RUNSCRIPT FROM 'stubs/company.sql'");
        RequestProcessor.reset();
        return context;
    }

    public static void sql(String strSQL, Object... values) throws Exception {
        try (PreparedStatement ps = UserLogin.getContext().getAnyConnection().prepareStatement(strSQL)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** Sets a company-wide switch. */
    public static void preference(String strName, boolean bValue) throws Exception {
        sql("MERGE INTO PREFERENCES (USERID, AREA, PREFKEY, PREFVALUE) KEY (USERID, AREA, PREFKEY) VALUES (?, ?, ?, ?)",
                "COMPANY", "CHSC_PREFERENCES", strName, Boolean.toString(bValue));
    }

    public static CHSC_INVOICE invoice(int nInvoiceID) throws Exception {
        return CHSC_INVOICE_Factory.getInstance().getInvoice(UserLogin.getContext(), "SPDB", nInvoiceID);
    }

    /** The file names and contents of a record's attachments, as "name: content". */
    public static List<String> attachments(String strOwnerType, int nOwnerID) throws Exception {
        List<String> al = new ArrayList<>();
        try (PreparedStatement ps = UserLogin.getContext().getAnyConnection().prepareStatement(
                "SELECT FILENAME, ATTACHMENT FROM ATTACHMENTS WHERE OWNERTYPE = ? AND OWNERID = ? ORDER BY ATTACHMENTID")) {
            ps.setString(1, strOwnerType);
            ps.setInt(2, nOwnerID);
            var rs = ps.executeQuery();
            while (rs.next()) {
                al.add(rs.getString(1) + ": " + new String(rs.getBytes(2)));
            }
        }
        return al;
    }

    /** Sends one or more *Rq elements to QuickBooks and gives the response. */
    public static String qb(String strRequests) throws Exception {
        QBConnection qbConn = new QBConnection();
        try {
            return qbConn.dispatch("<?xml version=\"1.0\"?><?qbxml version=\"3.0\"?><QBXML>"
                    + "<QBXMLMsgsRq onError=\"stopOnError\">" + strRequests + "</QBXMLMsgsRq></QBXML>");
        } finally {
            qbConn.close();
        }
    }
}
