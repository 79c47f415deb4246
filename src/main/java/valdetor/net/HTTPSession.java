/*
 * Posts a string body to the URL fixed at construction and returns the response body as a string;
 * each call builds its own request and client.
 */
package valdetor.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * POSTs to one URL.
 */
public class HTTPSession {
    private final String strURL;

    public HTTPSession(String strURL) {
        this.strURL = strURL;
    }

    /** Posts the body and returns the response body. */
    public String post(String strBody) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(strURL)).POST(HttpRequest.BodyPublishers.ofString(strBody)).build();
        // The body comes back whatever the status code, because the string handler reads the body
        // without checking the status.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
