/*
 * Holds one user's OAuth 2.0 tokens for the QuickBooks Online API and posts invoices with them.
 * Endpoints, client ID and client secret are read once from a locator entry into a shared static
 * object. Tokens and their expiry times are loaded from, and saved to, the user's "QBO_API"
 * preference area. Before each request, post calls checkTokens, which refreshes an expired access
 * token with the refresh token or throws REAUTHORIZATION_NEEDED. reauthorizeDesktop then gets a
 * state code from the callback service, opens the browser, waits on a dialog and exchanges the
 * returned code for new tokens.
 */
package valdetor.qbo;

import ingen.oasis.core.preferences.OASIS_PREFERENCES;

import istad.chs.UserContext;
import istad.swing.Message;
import istad.util.Internet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import valdetor.json.JObject;
import valdetor.locator.Locator;
import valdetor.locator.ServerProperties;
import valdetor.net.HTTPSession;
import valdetor.pref.IArea;
import valdetor.util.DateUtil;
import valdetor.util.Debug;
import valdetor.util.NString;

public class QboApi {
    /**
     * Filled on first getAccessObject call; every reader goes through that call.
     */
    private static final JObject QBO_ACCESS_OBJECT = new JObject();

    /**
     * Instances cached by user ID. getAllInstances keys them by the trimmed ID, while getInstance
     * uses context.getUserID() as returned.
     */
    private static final Map<String, QboApi> USER_INSTANCES = new HashMap<>();

    /**
     * Expiry times are epoch milliseconds. -1 means none is stored, which makes both validity
     * checks false for any current time.
     */
    private long lgAccessTokenExpire;
    private long lgRefreshTokenExpire;
    /**
     * A blank token means none is stored; missingToken tests only the refresh token.
     */
    private String strApiAccessToken;
    private String strRefreshToken;

    /**
     * Each preference row with an access_token replaces any cached instance for that trimmed user
     * ID with one holding that user's tokens.
     */
    public static Map<String, QboApi> getAllInstances(UserContext context) throws Exception {
        try (ResultSet rs = OASIS_PREFERENCES.getMatchingRowsR(context.getAnyConnection(),null, "QBO_API", "access_token")) {
            while (rs.next()) {
                String strUserId = NString.trim(rs.getString("USERID"));
                // The untrimmed USERID goes to the constructor, which opens its own transaction to
                // read that user's four saved values.
                QboApi qa = new QboApi(context, rs.getString("USERID"));
                USER_INSTANCES.put(strUserId, qa);
            }
        }
        // Returns the shared cache itself, so it also holds instances made earlier by getInstance,
        // and any change a caller makes alters the cache.
        return USER_INSTANCES;
    }

    /**
     * Loads saved tokens only the first time a user is seen. Later refreshes happen in the cached
     * instance's fields, so the cache is never reloaded from preferences.
     */
    public static QboApi getInstance(UserContext context) throws Exception {
        if (USER_INSTANCES.containsKey(context.getUserID())) {
            return USER_INSTANCES.get(context.getUserID());
        } else {
            QboApi qa = new QboApi(context);
            USER_INSTANCES.put(context.getUserID(), qa);
            return qa;
        }
    }

    public QboApi(UserContext context) throws Exception {
        this(context, context.getUserID());
    }

    /** The tokens saved for the user ID. */
    private QboApi(UserContext context, String strUserId) throws Exception {
        // The transaction only reads and is closed by try-with-resources without a commit.
        try (UserContext contextTemp = context.startTransaction()) {
            IArea ia = new OASIS_PREFERENCES(contextTemp.getAnyConnection(), strUserId, "QBO_API");
            // A missing key defaults to -1. A stored value that is not numeric makes
            // Long.parseLong throw NumberFormatException.
            lgAccessTokenExpire = Long.parseLong(ia.get("access_expires", "-1"));
            strApiAccessToken = ia.get("access_token", "");
            strRefreshToken = ia.get("refresh_token", "");
            lgRefreshTokenExpire = Long.parseLong(ia.get("refresh_expires", "-1"));
        }
    }

    /**
     * Trades a one-time authorization code for an access and refresh token pair, keeps both in the
     * fields and saves them with their expiries in one commit. Returns false when either token is
     * blank or either lifetime is not positive. At that point the fields already hold the response
     * values, but nothing is saved. Network and parse errors propagate.
     */
    public boolean exchangeCodeForTokens(UserContext context, String strAuthCode) throws Exception {
        try (UserContext contextTemp = context.startTransaction()) {
            String strCallbackEndPoint = getAccessObject().getStringForKey("redirect_uri");
            String strTokenEndpoint = getAccessObject().getStringForKey("TokenEndpoint");

            // Form body for the authorization_code grant; the code and redirect URI are appended
            // as given.
            String strBody = "grant_type=authorization_code&code=" + strAuthCode + "&redirect_uri=" + strCallbackEndPoint;

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(strTokenEndpoint + "?="))
                    .header("Authorization", getEncodedAuthHeader())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .method("POST", HttpRequest.BodyPublishers.ofString(strBody))
                    .build();

            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            String strTokenResponse = response.body();

            JObject joTokenResponse = new JObject(strTokenResponse);
            strRefreshToken = joTokenResponse.getStringForKey("refresh_token");
            strApiAccessToken = joTokenResponse.getStringForKey("access_token");
            int nAccessExpires = joTokenResponse.getIntegerForKey("expires_in");
            int nRefreshExpires = joTokenResponse.getIntegerForKey("x_refresh_token_expires_in");

            if (NString.isBlank(strRefreshToken) || NString.isBlank(strApiAccessToken) || nAccessExpires <= 0 || nRefreshExpires <= 0) return false;

            // Both are seconds; integer division truncates them to whole minutes, e.g. 3,600 gives 60.
            Date dtAccessExpires = DateUtil.addMinutes(context.getDBTime(), nAccessExpires / 60);
            Date dtRefreshExpires = DateUtil.addMinutes(context.getDBTime(), nRefreshExpires / 60);

            // For example, an expires_in of 3,600 at DB time T stores T + 3,600,000 ms, and
            // isAccessTokenValid then accepts times before T + 3,595,000.
            lgAccessTokenExpire = dtAccessExpires.getTime();
            lgRefreshTokenExpire = dtRefreshExpires.getTime();

            // The area comes from the temporary transaction, and it is committed only after all
            // four values are set, so a failure before the commit saves none of them.
            IArea ia = contextTemp.getUserPreferences("QBO_API");
            ia.set("refresh_token", strRefreshToken);
            ia.set("access_token", strApiAccessToken);
            ia.set("access_expires", lgAccessTokenExpire);
            ia.set("refresh_expires", lgRefreshTokenExpire);
            contextTemp.commit();

            return true;
        }
    }
    
    /**
     * Whole days from dtNow to the refresh-token expiry, as DateUtil.daysBetweenDates counts them.
     */
    public long expiresIn(Date dtNow) {
        return DateUtil.daysBetweenDates(dtNow, Date.from(Instant.ofEpochMilli(lgRefreshTokenExpire)));
    }

    /**
     * Loads the shared settings lazily. If loading fails before any key is set, the object stays
     * empty, so the next call tries the locator again.
     */
    public JObject getAccessObject() {
        if (QBO_ACCESS_OBJECT.isEmpty()) getAccessObjectFromLocator();
        return QBO_ACCESS_OBJECT;
    }

    /**
     * The state code is the session ID that getAuthCode later presents to the callback service to
     * collect the code this URL produces.
     */
    public String getAuthorizationUrl(String strStateCode) throws Exception {
        String strCallbackEndPoint = getAccessObject().getStringForKey("redirect_uri");
        String strAuthEndpoint = getAccessObject().getStringForKey("AuthorizatonEndpoint");
        String strClientId = getAccessObject().getStringForKey("client_id");
        String strScope = getAccessObject().getStringForKey("scope");

        return strAuthEndpoint + "?client_id=" + strClientId + "&response_type=code&scope=" + strScope + "&state=" + strStateCode + "&redirect_uri=" + strCallbackEndPoint;
    }

    /**
     * Asks the callback service at redirect_uri for a new session, sending the client ID, and
     * returns its SessionID for use as the OAuth state value.
     */
    public String getStateCode() throws Exception {
        String strCallbackEndPoint = getAccessObject().getStringForKey("redirect_uri");
        String strClientId = getAccessObject().getStringForKey("client_id");
        JObject joRequest = new JObject();
        joRequest.set("ClientToken", strClientId);

        HTTPSession session = new HTTPSession(strCallbackEndPoint + "?OASIS_ACTION=NewSession");
        String strJSON = session.post(joRequest.getJSON());
        JObject jo = new JObject(strJSON);
        return jo.getStringForKey("SessionID");
    }

    /**
     * For example, with a refresh expiry of 1,000,000 ms this returns true at 939,999 ms and false
     * from 940,000 ms.
     */
    public boolean isRefreshTokenValid(Date dtNow) {
        return dtNow.getTime() < lgRefreshTokenExpire - (1000L * 60);    // Allow 60 seconds for call and response window
    }

    /**
     * Only the refresh token is checked, because it is what getNewTokens needs to renew access.
     */
    public boolean missingToken() {
        return NString.isBlank(strRefreshToken);
    }

    /**
     * Synchronized so one instance runs only one authorization prompt at a time. The dialog blocks
     * until OK, then the code the browser brought back to the callback service is exchanged for
     * tokens.
     */
    public synchronized void reauthorizeDesktop(UserContext context, boolean bDesktop) throws Exception {
        // The state code must exist before the URL is built and before getAuthCode asks the
        // callback service for the code.
        String strStateCode = getStateCode();
        String strAuthorizationRequestUrl = getAuthorizationUrl(strStateCode);
        Internet.surfURL(strAuthorizationRequestUrl);
        Message.msg(null, "Quickbooks Online Authorization", "Your browser should open and connect to Intuit to authorize OASIS.  Once done, return here and click OK.");
        // The boolean from exchangeCodeForTokens is not used, so callers see the outcome only in
        // later token checks.
        exchangeCodeForTokens(context, getAuthCode(strStateCode));
    }

    /**
     * The authorization code that the callback service received for the state code, or null.
     */
    private String getAuthCode(String strStateCode) throws Exception {
        JObject joRequest = new JObject();
        joRequest.set("SessionID", strStateCode);

        HTTPSession session = new HTTPSession(getAccessObject().getStringForKey("redirect_uri") + "?OASIS_ACTION=GetAuthCode");
        return new JObject(session.post(joRequest.getJSON())).getStringForKey("AuthCode");
    }

    /**
     * Revokes the refresh token at the revocation endpoint. On HTTP 200 it clears all four saved
     * values in the caller's preferences, commits the caller's context rather than a separate
     * transaction, and resets the fields so that missingToken becomes true. Any other status is
     * logged, and false is returned with nothing changed.
     */
    public boolean revokeToken(UserContext context) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(getAccessObject().getStringForKey("RevocationEndpoint") + "?token=" + strRefreshToken))
                .header("Authorization", getEncodedAuthHeader())
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method("POST", HttpRequest.BodyPublishers.noBody())
                .build();

        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            IArea ia = context.getUserPreferences("QBO_API");
            ia.set("refresh_token", "");
            ia.set("access_token", "");
            ia.set("access_expires", -1);
            ia.set("refresh_expires", -1);
            context.commit();
            strRefreshToken = strApiAccessToken = "";
            lgAccessTokenExpire = lgRefreshTokenExpire = -1;
            return true;
        } else {
            Debug.getInstance().log("Revokation of QBO token failed with " + response.statusCode() + ":" + response.body());
            return false;
        }
    }

    /**
     * The path and minor version are appended to BaseApiUrl. Returns the response body, or null
     * for any non-200 status, and throws QboException when the user must authorize again.
     */
    public String sendInvoice(UserContext context, JObject joInv) throws QboException, Exception {
        return post(context, "invoice?minorversion=75", joInv);
    }

    /**
     * HTTP Basic credentials built from client_id:client_secret, encoded with the platform default
     * charset.
     */
    private String getEncodedAuthHeader() {
        String strRawAuthHeader = getAccessObject().getStringForKey("client_id")
                + ":" + getAccessObject().getStringForKey("client_secret");
        return "Basic " + Base64.getEncoder().encodeToString(strRawAuthHeader.getBytes());
    }

    /**
     * Does nothing while the access token is valid. Otherwise it refreshes only if more than 60
     * seconds of refresh-token life remain.
     */
    private void checkTokens(UserContext context) throws QboException, Exception {
        if (!isAccessTokenValid(context.getDBTime())) {
            try (UserContext contextTemp = context.startTransaction()) {
                if (!isRefreshTokenValid(contextTemp.getDBTime())) {
                    throw new QboException(QboException.QboExceptionType.REAUTHORIZATION_NEEDED);
                }
                // getNewTokens logs failures instead of throwing; a failed refresh needs the
                // browser authorization again.
                if (!getNewTokens(context)) {
                    throw new QboException(QboException.QboExceptionType.REAUTHORIZATION_NEEDED);
                }
            }
        }
    }

    /**
     * Copies every key of the locator's "QuickbooksOnline" entry into the shared object. Errors
     * are logged, not thrown, so callers then see missing keys.
     */
    private void getAccessObjectFromLocator() {
        try {
            ServerProperties sp = Locator.getInstance().locateServer("QuickbooksOnline");
            for (String strKey : sp.getKeys()) {
                QBO_ACCESS_OBJECT.set(strKey, sp.get(strKey));
            }
        } catch (Exception ex) {
            Debug.getInstance().logStackTrace(ex);
        }
    }

    /**
     * Overwrites both tokens and expiries in memory, then saves them in one commit. Returns false
     * when the token endpoint gives no new tokens; any exception is logged and gives false.
     */
    private boolean getNewTokens(UserContext context) {
        try (UserContext contextTemp = context.startTransaction()) {
            String strTokenEndpoint = getAccessObject().getStringForKey("TokenEndpoint");
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(strTokenEndpoint))
                    .header("Authorization", getEncodedAuthHeader())
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("grant_type=refresh_token&refresh_token=" + strRefreshToken))
                    .build();
            JObject joTokenResponse = new JObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
            // Only access_token is required; the refresh token and lifetimes are taken from the
            // response as they come.
            if (NString.isBlank(joTokenResponse.getStringForKey("access_token"))) {
                Debug.getInstance().log("Refresh of QBO token failed: " + joTokenResponse.getJSON());
                return false;
            }
            strRefreshToken = joTokenResponse.getStringForKey("refresh_token");
            strApiAccessToken = joTokenResponse.getStringForKey("access_token");
            int nAccessExpires = joTokenResponse.getIntegerForKey("expires_in");
            int nRefreshExpires = joTokenResponse.getIntegerForKey("x_refresh_token_expires_in");
            Date dtAccessExpires = DateUtil.addMinutes(context.getDBTime(), nAccessExpires / 60);
            Date dtRefreshExpires = DateUtil.addMinutes(context.getDBTime(), nRefreshExpires / 60);
            lgAccessTokenExpire = dtAccessExpires.getTime();
            lgRefreshTokenExpire = dtRefreshExpires.getTime();

            // Save tokens and expiration data to OASIS User Preferences
            IArea ia = contextTemp.getUserPreferences("QBO_API");
            ia.set("refresh_token", strRefreshToken);
            ia.set("access_token", strApiAccessToken);
            ia.set("access_expires", lgAccessTokenExpire);
            ia.set("refresh_expires", lgRefreshTokenExpire);
            contextTemp.commit();
            return true;
        } catch (Exception ex) {
            Debug.getInstance().logStackTrace(ex);
            return false;
        }
    }

    /**
     * For example, with an access expiry of 1,000,000 ms this returns true only before 995,000 ms.
     */
    private boolean isAccessTokenValid(Date dtNow) {
        return dtNow.getTime() < lgAccessTokenExpire - (1000L * 5);  // Allow 5 seconds for call and response window
    }

    private String post(UserContext context, String strPathSuffix, JObject joBodyParams) throws QboException, Exception {
        // Must run first, because checkTokens may replace strApiAccessToken before it is put into
        // the Bearer header.
        checkTokens(context);
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(getAccessObject().getStringForKey("BaseApiUrl") + strPathSuffix))
                .header("accept", "application/json")
                .header("content-type", "application/json")
                .header("Authorization", "Bearer " + strApiAccessToken)
                .POST(HttpRequest.BodyPublishers.ofString(joBodyParams.getJSON()))
                .build();

        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() == 200) { // OK
            return response.body();
        } else {
            // The failed request is logged, and null tells the caller that the API rejected it.
            Debug.getInstance().log("Request: " + request.uri().toString());
            Debug.getInstance().log("Response: " + response.body());
            return null;
        }
    }

}
