/*
 * Sends a form-encoded POST built by ConnectionUtils and turns the reply body into JSON. Each call
 * reads the body from the input stream when the status is below 400 and from the error stream
 * otherwise, joins it into one string, and parses it as a JSONObject or, in makeServiceCallArr, a
 * JSONArray. A bad URL, an I/O failure or a body that does not parse all give null. The connection
 * is always disconnected in finally. Instances hold no state, so one can be made per call.
 */
package com.cyralio.ewms.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName();

    /**
     * Returns the parsed reply, or null on failure. An error status with a JSON body still yields
     * that object, so callers must judge success from its content, not from null.
     */
    public JSONObject makeServiceCall(String reqUrl, String reqMethod, Map<String, String> data) {
        HttpURLConnection connection = null;
        try {

            // validate the URL, then create connection
            new URL(reqUrl);

            connection = ConnectionUtils.makeRequest("POST",reqUrl,null,"application/x-www-form-urlencoded",data);

            JSONObject responseJSON = null;
            // Example: a 404 reply with body {"error":"x"} reads the error stream and returns that
            // object. A reply with no error body yields an empty string, which fails to parse and
            // returns null.
            String response = convertStreamToString((connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) ?
                    connection.getInputStream() :
                    connection.getErrorStream());

            try {
                responseJSON = new JSONObject(response);
            } catch (final JSONException e) {
                System.out.println("response is : " + response);
                System.out.println("exception in json");
                return null;
            }
            return responseJSON;


        } catch (IOException e) {
            System.out.println("Exception occured");
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Converting InputStream to Input String
     *
     * @param is stream to read, or null for a reply with no body; it is closed afterwards
     * @return String value entered in the InputStream, empty when there is none
     */
    private String convertStreamToString(InputStream is) {
        if (is == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Works like the three-argument version but also passes jsonObject to makeRequest.
     */
    public JSONObject makeServiceCall(String reqUrl, String reqMethod, Map<String, String> data, JSONObject jsonObject) {
        HttpURLConnection connection = null;
        try {

            // validate the URL, then create connection
            new URL(reqUrl);

            connection = ConnectionUtils.makeRequest("POST",reqUrl,null,"application/x-www-form-urlencoded",data, jsonObject);

            JSONObject responseJSON = null;
            String response = convertStreamToString((connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) ?
                    connection.getInputStream() :
                    connection.getErrorStream());

            try {
                responseJSON = new JSONObject(response);
            } catch (final JSONException e) {
                e.printStackTrace();
                System.out.println("response is : " + response);
                System.out.println("exception in json");
                return null;
            }
            return responseJSON;


        } catch (IOException e) {
            System.out.println("Exception occured");
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Use this when the reply is a top-level array. An object reply fails to parse and gives null.
     */
    public JSONArray makeServiceCallArr(String reqUrl, String reqMethod, Map<String, String> data, JSONObject jsonObject) {

        HttpURLConnection connection = null;
        try {

            // validate the URL, then create connection
            new URL(reqUrl);

            connection = ConnectionUtils.makeRequest("POST",reqUrl,null,"application/x-www-form-urlencoded",data, jsonObject);

            JSONArray responseJSON = null;
            String response = convertStreamToString((connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) ?
                    connection.getInputStream() :
                    connection.getErrorStream());

            try {
                responseJSON = new JSONArray(response);
            } catch (final JSONException e) {
                e.printStackTrace();
                System.out.println("response is : " + response);
                System.out.println("exception in json");
                return null;
            }
            return responseJSON;


        } catch (IOException e) {
            System.out.println("Exception occured");
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
