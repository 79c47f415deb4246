package valdetor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import qbo.QboStandIn;

/**
 * The QuickBooks Online stand-in, started once in the test's JVM, and plain HTTP calls to it as a
 * browser or another program makes them.
 */
public class TestQbo {
    private static boolean bStarted;

    public static synchronized void start() throws Exception {
        if (!bStarted) {
            QboStandIn.main(new String[0]);
            bStarted = true;
        }
    }

    /** Sends the request, following no redirect. */
    public static HttpResponse<String> send(String strMethod, String strURL, String strAuthorization, String strBody) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(strURL))
                .method(strMethod, strBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(strBody))
                .header("Content-Type", "application/x-www-form-urlencoded");
        if (strAuthorization != null) {
            builder.header("Authorization", strAuthorization);
        }
        return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Visits the authorization URL as the browser does, and gives the address it is sent back to. */
    public static String authorize(String strAuthorizationURL) throws Exception {
        return send("GET", strAuthorizationURL, null, null).headers().firstValue("Location").orElseThrow();
    }

    /** The code that the authorization URL sends the browser back with. */
    public static String code(String strAuthorizationURL) throws Exception {
        return authorize(strAuthorizationURL).replaceFirst(".*[?&]code=([^&]*).*", "$1");
    }
}
