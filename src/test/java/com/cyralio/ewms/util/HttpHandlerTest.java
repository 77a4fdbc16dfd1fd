/*
 * Plain JUnit tests of HttpHandler, run against the server from TestServer and against a bare
 * HttpServer. They establish that makeServiceCall returns the parsed reply object, with or without
 * an extra JSONObject. They also establish that makeServiceCallArr gives null for this object
 * reply, and that a stopped server, an unknown path or a 500 with no body all give null instead of
 * throwing.
 */
package com.cyralio.ewms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyralio.ewms.TestServer;

import com.sun.net.httpserver.HttpServer;

import ewms.EwmsServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class HttpHandlerTest {

    private final HttpHandler http = new HttpHandler();
    private final Map<String, String> form = Collections.singletonMap("sst", "token");
    private final String centres = Constants.URL + "/showHealthCenter.html";

    @Test
    public void postsTheFormAndReturnsTheReplyWhenItIsThatJson() throws Exception {
        EwmsServer server = TestServer.start("1=City Hospital");
        try {
            // The centre-list reply lists names under jsnArrName in the order the centres were
            // given.
            assertEquals("City Hospital", http.makeServiceCall(centres, "POST", form).getJSONArray("jsnArrName").getString(0));
            JSONObject bag = new JSONObject().put("json", "{\"colid\":\"20\",\"weight\":1.5}");
            // The JSONObject's json member is posted alongside sst. The server stores the new
            // colid 20 and answers status 1.
            assertEquals(1, http.makeServiceCall(Constants.URL + "/saveBagWeight.html", "POST", form, bag).getInt("status"));
            assertEquals(Collections.singleton("20"), server.weights.keySet());

            assertNull(http.makeServiceCallArr(centres, "POST", form, new JSONObject()));
            // HttpServer answers an unregistered path with an error status, and that gives null.
            assertNull(http.makeServiceCall(Constants.URL + "/missing.html", "POST", form));
        } finally {
            server.stop();
        }
        // Once the server is stopped the connection is refused, and the call still returns null.
        assertNull(http.makeServiceCall(centres, "POST", form));
    }

    @Test
    public void anErrorWithNoBodyGivesNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the status with no response body, so there is nothing to parse.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ewms/saveBagWeight.html";
            assertNull(http.makeServiceCall(url, "POST", form));
            assertNull(http.makeServiceCall(url, "POST", form, new JSONObject()));
            assertNull(http.makeServiceCallArr(url, "POST", form, new JSONObject()));
        } finally {
            server.stop(0);
        }
    }
}
