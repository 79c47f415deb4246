package valdetor.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import valdetor.json.JObject;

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
        return send(HttpRequest.newBuilder(URI.create(strURL)), strBody);
    }

    /** Posts the object as JSON and returns the response as an object. */
    public JObject postWithJsonConentType(JObject jo) throws IOException, InterruptedException {
        return new JObject(send(HttpRequest.newBuilder(URI.create(strURL)).header("Content-Type", "application/json"),
                jo.getJSON()));
    }

    private String send(HttpRequest.Builder builder, String strBody) throws IOException, InterruptedException {
        HttpRequest request = builder.POST(HttpRequest.BodyPublishers.ofString(strBody)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }
}
