/*
 * End-to-end tests of ExportInvoice.sendInvoice on invoice 30 against the QuickBooks Online
 * service started once for the class. Each test starts with a reset company and a token pair
 * obtained through the authorization-code flow, saved in the QBO_API preferences area. Each test
 * then shifts the expiries or swaps tokens to force one path: plain send, refresh, new
 * authorization or refusal. User answers the dialogs, and the checks read its recorded titles and
 * texts, the saved attachments and the stored tokens.
 */
package valdetor.qbo.invoices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import istad.chs.UserContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import valdetor.TestCompany;
import valdetor.TestQbo;
import valdetor.User;
import valdetor.locator.Locator;
import valdetor.locator.ServerProperties;
import valdetor.pref.IArea;
import valdetor.qbo.QboApi;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportInvoiceTest {
    UserContext context;
    IArea ia;

    @BeforeAll
    static void startQuickBooksOnline() throws Exception {
        TestQbo.start();
    }

    /**
     * Saves tokens that the stand-in issued as the user's, with their expiries minutes from now, as
     * an earlier authorization would have left them.
     */
    @BeforeEach
    void setUp() throws Exception {
        context = TestCompany.reset();
        ServerProperties sp = Locator.getInstance().locateServer("QuickbooksOnline");
        String strCode = TestQbo.code(sp.get("AuthorizatonEndpoint") + "?client_id=" + sp.get("client_id")
                + "&response_type=code&state=s&redirect_uri=" + sp.get("redirect_uri"));
        // Exchanges the code for tokens at the token endpoint, which accepts a code only once and
        // only with client_id:client_secret as Basic credentials and a form body.
        JSONObject jo = new JSONObject(TestQbo.send("POST", sp.get("TokenEndpoint"), "Basic " + Base64.getEncoder()
                .encodeToString((sp.get("client_id") + ":" + sp.get("client_secret")).getBytes()),
                "grant_type=authorization_code&code=" + strCode).body());
        ia = context.getUserPreferences("QBO_API");
        ia.set("access_token", jo.getString("access_token"));
        ia.set("refresh_token", jo.getString("refresh_token"));
        // One hour of access and 145440 minutes of refresh, the same span as the service's
        // REFRESH_SECONDS of 8726400 seconds.
        expire(60, 145440);
    }

    void expire(int nAccessMinutes, int nRefreshMinutes) throws Exception {
        long lgNow = context.getDBTime().getTime();
        // The long literal matters: 145440 * 60000 is 8,726,400,000, beyond the int range, so an
        // int product would overflow. Negative minutes give expiries that have already passed.
        ia.set("access_expires", lgNow + nAccessMinutes * 60000L);
        ia.set("refresh_expires", lgNow + nRefreshMinutes * 60000L);
        QboApi.getAllInstances(context);
    }

    boolean send(User user) throws Exception {
        try (user) {
            return ExportInvoice.sendInvoice(context, TestCompany.invoice(30));
        }
    }

    /** First, so that this JVM has read no QuickBooks Online settings before it sends. */
    @Test
    @Order(1)
    void saleInvoiceIsSentWithItsAttachments() throws Exception {
        User user = User.answering("OK");
        assertTrue(send(user));
        assertEquals(List.of("Invoice Exported"), user.titles);
        List<String> al = TestCompany.attachments("INVOICE", 30);
        assertEquals(2, al.size());
        // Each attachment reads as its file name, then ": ", then the JSON, so that prefix is cut
        // off before parsing.
        JSONObject joRequest = new JSONObject(al.get(0).replaceFirst("^QBORequest.json: ", ""));
        assertEquals("58", joRequest.getJSONObject("CustomerRef").getString("value"));
        assertEquals(4, joRequest.getJSONArray("Line").length());
        assertTrue(new JSONObject("{\"Amount\":360.00,\"DetailType\":\"SalesItemLineDetail\",\"SalesItemLineDetail\":"
                + "{\"ItemRef\":{\"name\":\"NW-4410\"},\"Qty\":3}}").similar(joRequest.getJSONArray("Line").getJSONObject(0)));
        JSONObject joResponse = new JSONObject(al.get(1).replaceFirst("^QBOResponse.json: ", "")).getJSONObject("Invoice");
        // TotalAmt is the sum of the lines' Amount fields, as QboStandIn.invoice adds them. Id "1"
        // holds only while this is the first invoice the service has accepted, hence @Order(1).
        assertEquals(404.8, joResponse.getDouble("TotalAmt"));
        assertEquals("1", joResponse.getString("Id"));
    }

    @Test
    void lapsedAccessTokenIsRefreshedFirst() throws Exception {
        String strAccess = ia.get("access_token", null);
        // Access lapsed a minute ago while the refresh token is still valid, so the send must
        // obtain a new access token before posting.
        expire(-1, 145440);
        assertTrue(send(User.answering("OK")));
        assertNotEquals(strAccess, ia.get("access_token", null));
        assertTrue(Long.parseLong(ia.get("access_expires", "-1")) > context.getDBTime().getTime());
    }

    @Test
    void lapsedRefreshTokenRunsTheAuthorizationAgain() throws Exception {
        // A refresh token the service never issued, with both expiries past, leaves a new
        // authorization as the only way to get tokens.
        ia.set("refresh_token", "lapsed");
        expire(-1, -1);
        // the user signs in at the address the program opens (here: logs), then clicks OK
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The program prints the address to open on System.err. Autoflush makes each printed line
        // readable from log at once.
        System.setErr(new PrintStream(log, true));
        Consumer<JDialog> signIn = dlg -> {
            Matcher m = Pattern.compile("Open this address in your browser: (\\S+)").matcher(log.toString());
            try {
                // If no address was printed, group throws IllegalStateException, which goes to the
                // real stderr. The dialog is still clicked OK.
                m.find();
                TestQbo.send("GET", TestQbo.authorize(m.group(1)), null, null);
            } catch (Exception ex) {
                ex.printStackTrace(err);
            }
            User.click(dlg, "OK");
        };
        User user = User.answering(signIn);
        try {
            // This send returns false even though the authorization completes during it; only the
            // next send exports.
            assertFalse(send(user));
        } finally {
            // Restored even when the send or an assertion fails, so later tests print to the real
            // stderr.
            System.setErr(err);
        }
        assertEquals(List.of("Quickbooks Online Authorization"), user.titles);
        assertTrue(user.texts.get(0).startsWith("Your browser should open"));
        assertNotEquals("lapsed", ia.get("refresh_token", null));

        user = User.answering("OK");
        assertTrue(send(user));
        assertEquals(List.of("Invoice Exported"), user.titles);
    }

    @Test
    void missingQboIdOrRefusedSendIsReported() throws Exception {
        TestCompany.sql("DELETE FROM DISTRIBUTOR_ATTACHMENTS");
        User user = User.answering("OK");
        assertFalse(send(user));
        assertEquals(List.of("Failed to export invoice"), user.titles);
        assertTrue(user.texts.get(0).contains("MISSING_QBO_ID"));

        // Restores the deleted rows. The access token is then one the service never issued while
        // its expiry is still in the future, so the service answers the invoice post with 401
        // AUTHENTICATION.
        TestCompany.reset();
        ia.set("access_token", "not-issued");
        expire(60, 145440);
        user = User.answering("OK");
        assertFalse(send(user));
        assertEquals(List.of("Error exporting to QuickBooks Online"), user.titles);
        assertTrue(TestCompany.attachments("INVOICE", 30).isEmpty());
    }
}
