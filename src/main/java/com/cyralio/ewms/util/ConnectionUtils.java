/*
 * Opens an HttpURLConnection and writes a url-encoded form as the request body, then returns the
 * connection so the caller can read the response from it. The five-argument overload forwards to
 * the six-argument one with no JSONObject. The body is already written when the connection is
 * returned, so the caller only reads the reply and closes the connection.
 */
package com.cyralio.ewms.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConnectionUtils {

    public static HttpURLConnection makeRequest(String method, String apiAddress, String accessToken, String mimeType, Map<String, String> data) throws IOException {
        return makeRequest(method, apiAddress, accessToken, mimeType, data, null);
    }

    /**
     * Opens the connection and writes the map, and the JSONObject's entries when one is given, as
     * a url-encoded form. A non-null accessToken is sent as a bearer Authorization header.
     */
    public static HttpURLConnection makeRequest(String method, String apiAddress, String accessToken, String mimeType, Map<String, String> data, JSONObject jsonObject) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiAddress).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", mimeType);
        if (accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        // The map's entries come first, in their own order, followed by the JSONObject's keys. A
        // key present in both keeps the map's position but takes the JSONObject's value. Copying
        // into a new map leaves the caller's map unchanged; data itself must not be null.
        Map<String, String> fields = new LinkedHashMap<>(data);
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString gives every value as text, so 1.5 is sent as "1.5" and a nested object
                // is sent as its JSON text.
                fields.put(key, jsonObject.optString(key));
            }
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Every field except the first is preceded by '&'. For example, sst=token plus a json
            // member gives "sst=token&json=%7B...%7D" once each part is encoded.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        // setDoOutput has to be set before getOutputStream, because getOutputStream opens the
        // connection. Request headers cannot be changed after this point.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return connection;
    }
}
