/*
 * Sends HTTP requests to the stub server outside the app, so tests can change or check its state.
 * list parses a feed as any JSON value. call sends a request with fixed Basic credentials and
 * returns the JSON object in the reply.
 */
package com.lanreno.universal.template;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** Calls the stub server as another client of the API would, to set up or read its state. */
public class StubApi {

    /** A content feed, as the app reads it. */
    public static Object list(String url) throws Exception {
        return JSON.std.anyFrom(new URL(url).openStream());
    }

    /**
     * The form is alternating name and value entries; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name. Only values are URL-encoded, names are sent
     * as given.
     */
    public static Map<String, Object> call(String method, String url, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("sample-client:sample-secret".getBytes(StandardCharsets.UTF_8)));
        if (method.equals("POST")) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the status sends the request and, for an error status, lets getErrorStream
        // return the error body, which is parsed instead of letting getInputStream throw.
        connection.getResponseCode();
        return JSON.std.mapFrom(connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream());
    }
}
