/*
 * Tests the QuickBooks Online token handling against a local OAuth server started once for the
 * class. Each test resets the company data and walks the authorization redirect to get a code. It
 * then checks that exchanging the code saves tokens and expiry times in the user's QBO_API
 * preferences. Revoking clears them, and the server then refuses the old tokens.
 */
package valdetor.qbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import istad.chs.UserContext;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valdetor.TestCompany;
import valdetor.TestQbo;
import valdetor.pref.IArea;

class QboApiTest {
    UserContext context;

    @BeforeAll
    static void startQuickBooksOnline() throws Exception {
        // TestQbo.start does nothing after the first call, so the server is started only once per
        // JVM.
        TestQbo.start();
    }

    @BeforeEach
    void setUp() throws Exception {
        context = TestCompany.reset();
    }

    @Test
    void exchangedTokensAreSavedForTheUser() throws Exception {
        QboApi qa = QboApi.getInstance(context);
        assertTrue(qa.missingToken());
        assertFalse(qa.isRefreshTokenValid(context.getDBTime()));
        // Follows the authorization URL the way a browser would and takes the code from the
        // redirect address.
        String strCode = TestQbo.code(qa.getAuthorizationUrl(qa.getStateCode()));
        assertTrue(qa.exchangeCodeForTokens(context, strCode));

        assertFalse(qa.missingToken());
        assertTrue(qa.isRefreshTokenValid(context.getDBTime()));
        long lgDays = qa.expiresIn(new Date());
        // Either 100 or 101 days is accepted, since whole days are counted between the saved
        // expiry and the current local time.
        assertTrue(lgDays == 100 || lgDays == 101, "expires in " + lgDays);
        IArea ia = context.getUserPreferences("QBO_API");
        // access_expires is saved in epoch milliseconds; the difference from database time divided
        // by 60000 gives whole minutes, and a missing value ("-1") gives a large negative number.
        long lgMinutes = (Long.parseLong(ia.get("access_expires", "-1")) - context.getDBTime().getTime()) / 60000;
        assertTrue(lgMinutes == 59 || lgMinutes == 60, "access expires in " + lgMinutes);
        // each user's instance holds that user's tokens
        TestCompany.sql("INSERT INTO PREFERENCES VALUES ('OTHER', 'QBO_API', 'access_token', 'a')");
        Map<String, QboApi> instances = QboApi.getAllInstances(context);
        assertFalse(instances.get("TESTER").missingToken());
        assertTrue(instances.get("OTHER").missingToken());
        // A new instance reads the tokens saved in the preferences instead of sharing state with
        // qa.
        assertFalse(new QboApi(context).missingToken());

        // a code is good once
        assertFalse(qa.exchangeCodeForTokens(context, strCode));
    }

    @Test
    void revokedTokensAreClearedAndRefused() throws Exception {
        QboApi qa = new QboApi(context);
        assertTrue(qa.exchangeCodeForTokens(context, TestQbo.code(qa.getAuthorizationUrl(qa.getStateCode()))));
        IArea ia = context.getUserPreferences("QBO_API");
        String strRefresh = ia.get("refresh_token", ""), strAccess = ia.get("access_token", "");

        assertTrue(qa.revokeToken(context));
        assertTrue(qa.missingToken());
        // Revocation leaves an empty refresh token and an expiry of "-1" instead of deleting the
        // rows.
        assertEquals("", ia.get("refresh_token", null));
        assertEquals("-1", ia.get("refresh_expires", null));
        assertTrue(new QboApi(context).missingToken());
        String strSettings = "http://localhost:8766/";
        // After revocation, the server answers 400 to a refresh with the old refresh token and 401
        // to an API call with the old access token.
        assertEquals(400, TestQbo.send("POST", strSettings + "token", null,
                "grant_type=refresh_token&refresh_token=" + strRefresh).statusCode());
        assertEquals(401, TestQbo.send("POST", strSettings + "v3/company/4620816365/invoice?minorversion=75",
                "Bearer " + strAccess, "{\"CustomerRef\":{\"value\":\"58\"}}").statusCode());
        // the token is gone, so a second revocation fails
        assertFalse(qa.revokeToken(context));
    }
}
