/*
 * Stand-in for QuickBooks Online: its sign-in (OAuth 2.0 authorization, token and revocation
 * endpoints), the desktop callback service, and the invoice API. One small HTTP server on this
 * machine, on the port and paths of the settings' QuickbooksOnline URLs. There is no login page:
 * the authorization endpoint grants at once. Tokens are real bookkeeping: issued, used once
 * (codes), expired and revoked. Start it with its main.
 */
package qbo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import valdetor.locator.Locator;
import valdetor.locator.ServerProperties;

public class QboStandIn {
    static final int ACCESS_SECONDS = 3600, REFRESH_SECONDS = 8726400;
    static final String REALM_ID = "9130357766900456";

    private final ServerProperties sp;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    /** The desktop sessions, each with the code the browser brought back for it, or "". */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Access tokens and when they expire, in epoch milliseconds. */
    private final Map<String, Long> access = new ConcurrentHashMap<>();
    /** Refresh tokens, each with the access token issued with it. */
    private final Map<String, String> refresh = new ConcurrentHashMap<>();
    private int nNextInvoice = 1;

    private QboStandIn(ServerProperties sp) {
        this.sp = sp;
    }

    public static void main(String[] args) throws IOException {
        ServerProperties sp = Locator.getInstance().locateServer("QuickbooksOnline");
        QboStandIn qbo = new QboStandIn(sp);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", URI.create(sp.get("redirect_uri")).getPort()), 0);
        server.createContext(path("redirect_uri", sp), ex -> qbo.handle(ex, qbo::callback));
        server.createContext(path("AuthorizatonEndpoint", sp), ex -> qbo.handle(ex, qbo::authorize));
        server.createContext(path("TokenEndpoint", sp), ex -> qbo.handle(ex, qbo::token));
        server.createContext(path("RevocationEndpoint", sp), ex -> qbo.handle(ex, qbo::revoke));
        server.createContext(path("BaseApiUrl", sp) + "invoice", ex -> qbo.handle(ex, qbo::invoice));
        server.start();
        System.out.println("QuickBooks Online stand-in listening on " + server.getAddress());
    }

    private static String path(String strKey, ServerProperties sp) {
        return URI.create(sp.get(strKey)).getPath();
    }

    private interface Handler {
        /** Answers the request with a status and a body; a 302 body is the Location. */
        Object[] answer(HttpExchange ex, Map<String, String> params, String strBody) throws Exception;
    }

    private void handle(HttpExchange ex, Handler handler) throws IOException {
        try (ex) {
            String strBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String strType = ex.getRequestHeaders().getFirst("Content-Type");
            if (strType != null && strType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(strBody));
            } else if (strBody.startsWith("{")) {
                new JSONObject(strBody).toMap().forEach((k, v) -> params.put(k, String.valueOf(v)));
            }
            Object[] answer;
            synchronized (this) {
                answer = handler.answer(ex, params, strBody);
            }
            int nStatus = (Integer) answer[0];
            byte[] body = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
            if (nStatus == 302) {
                ex.getResponseHeaders().add("Location", String.valueOf(answer[1]));
                body = new byte[0];
            } else {
                ex.getResponseHeaders().add("Content-Type", body.length > 0 && body[0] == '<' ? "text/html" : "application/json");
            }
            ex.sendResponseHeaders(nStatus, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, String> form(String strQuery) {
        Map<String, String> params = new HashMap<>();
        for (String strPair : strQuery == null ? new String[0] : strQuery.split("&")) {
            String[] kv = strPair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Object[] error(int nStatus, String strError) {
        return new Object[] {nStatus, new JSONObject().put("error", strError)};
    }

    /**
     * The desktop callback service: new sessions for the state code, the browser's return, and the
     * code it brought, handed once to the desktop that asks with the session.
     */
    private Object[] callback(HttpExchange ex, Map<String, String> params, String strBody) {
        if (ex.getRequestMethod().equals("POST") && "NewSession".equals(params.get("OASIS_ACTION"))) {
            if (!sp.get("client_id").equals(params.get("ClientToken"))) {
                return error(400, "invalid_client");
            }
            String strSession = UUID.randomUUID().toString();
            sessions.put(strSession, "");
            return new Object[] {200, new JSONObject().put("SessionID", strSession)};
        }
        if (ex.getRequestMethod().equals("POST") && "GetAuthCode".equals(params.get("OASIS_ACTION"))) {
            String strCode = sessions.getOrDefault(String.valueOf(params.get("SessionID")), "");
            if (strCode.isEmpty()) {
                return error(400, "invalid_request");
            }
            sessions.remove(params.get("SessionID"));
            return new Object[] {200, new JSONObject().put("AuthCode", strCode)};
        }
        boolean bKnown = params.containsKey("code") && sessions.containsKey(String.valueOf(params.get("state")));
        if (bKnown) {
            sessions.put(params.get("state"), params.get("code"));
        }
        return new Object[] {bKnown ? 200 : 400, bKnown ? "<html><body>The QuickBooks Online authorization arrived."
                + " You can close this page.</body></html>" : "<html><body>Unknown authorization.</body></html>"};
    }

    private Object[] authorize(HttpExchange ex, Map<String, String> params, String strBody) {
        if (!sp.get("client_id").equals(params.get("client_id")) || !"code".equals(params.get("response_type"))
                || params.get("redirect_uri") == null) {
            return error(400, "invalid_request");
        }
        // Codes in this stub never expire; QuickBooks Online's authorization codes lapse after a
        // few minutes.
        String strCode = UUID.randomUUID().toString();
        codes.add(strCode);
        return new Object[] {302, params.get("redirect_uri") + "?code=" + strCode + "&state="
                + params.getOrDefault("state", "") + "&realmId=" + REALM_ID};
    }

    private boolean isClient(HttpExchange ex) {
        String strBasic = "Basic " + Base64.getEncoder().encodeToString(
                (sp.get("client_id") + ":" + sp.get("client_secret")).getBytes(StandardCharsets.UTF_8));
        return strBasic.equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /** OAuth 2.0's token request: a form body, with the client's Basic credentials. */
    private Object[] token(HttpExchange ex, Map<String, String> params, String strBody) {
        String strGrant = String.valueOf(params.get("grant_type"));
        boolean bForm = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded");
        // The code grant here ignores redirect_uri. OAuth 2.0 requires the token request to repeat
        // the redirect_uri that the authorization request carried, with the same value.
        if (bForm && isClient(ex) && (strGrant.equals("authorization_code") && codes.remove(params.get("code"))
                || strGrant.equals("refresh_token") && refresh.containsKey(String.valueOf(params.get("refresh_token"))))) {
            String strAccess = UUID.randomUUID().toString(), strRefresh = UUID.randomUUID().toString();
            access.put(strAccess, System.currentTimeMillis() + ACCESS_SECONDS * 1000L);
            refresh.put(strRefresh, strAccess);
            return new Object[] {200, new JSONObject().put("access_token", strAccess).put("refresh_token", strRefresh)
                    .put("token_type", "bearer").put("expires_in", ACCESS_SECONDS)
                    .put("x_refresh_token_expires_in", REFRESH_SECONDS)};
        }
        return error(400, "invalid_grant");
    }

    private Object[] revoke(HttpExchange ex, Map<String, String> params, String strBody) {
        // This stub revokes only refresh tokens; the QuickBooks Online revocation endpoint also
        // accepts an access token.
        String strAccess = isClient(ex) ? refresh.remove(String.valueOf(params.get("token"))) : null;
        if (strAccess == null) {
            return error(400, "invalid_request");
        }
        access.remove(strAccess);
        return new Object[] {200, "{}"};
    }

    private Object[] invoice(HttpExchange ex, Map<String, String> params, String strBody) {
        String strAuth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Long lgExpires = access.get(strAuth.replaceFirst("^Bearer ", ""));
        if (!ex.getRequestMethod().equals("POST")) {
            return error(405, "method_not_allowed");
        }
        if (lgExpires == null || lgExpires < System.currentTimeMillis()) {
            return new Object[] {401, new JSONObject().put("Fault", new JSONObject().put("type", "AUTHENTICATION"))};
        }
        JSONObject joInvoice = new JSONObject(strBody);
        JSONObject joCustomer = joInvoice.optJSONObject("CustomerRef");
        if (joCustomer == null || joCustomer.optString("value").isEmpty()) {
            return new Object[] {400, new JSONObject().put("Fault", new JSONObject().put("type", "ValidationFault"))};
        }
        BigDecimal bdTotal = BigDecimal.ZERO;
        JSONArray jaLines = joInvoice.optJSONArray("Line");
        for (int i = 0; jaLines != null && i < jaLines.length(); i++) {
            bdTotal = bdTotal.add(jaLines.getJSONObject(i).optBigDecimal("Amount", BigDecimal.ZERO));
        }
        // TotalAmt here is only the sum of the lines' Amount fields, and the answer is the request
        // with Id and TotalAmt added. QuickBooks Online works out the total itself, tax included,
        // and answers with the invoice as stored.
        joInvoice.put("Id", Integer.toString(nNextInvoice++)).put("TotalAmt", bdTotal);
        return new Object[] {200, new JSONObject().put("Invoice", joInvoice)};
    }
}
