/*
 * Tests Internet.request, which posts name/value pairs and returns the response body. One test
 * reaches GatewayServer on port 80 by the method name alone. The other uses a local server on a
 * full URL, to show retries on failed tries and an empty string once every try fails.
 */
package com.melvovio.contentapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gateway.GatewayServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class InternetTest {

    @Test
    public void requestPostsItsParametersToTheGatewayMethod() throws Exception {
        // Only the name "getApp" is passed, so request must build the gateway address itself and
        // reach this server on port 80.
        GatewayServer gateway = new GatewayServer(GatewayServer.APPS, 80);
        try {
            String json = Internet.request("getApp", Arrays.<NameValuePair>asList(
                    new BasicNameValuePair("appid", "1"), new BasicNameValuePair("bundleid", "be.cymetix.mymoment")));
            assertTrue(json, json.contains("\"subdomain\":\"mymoment\""));
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void requestTriesAgainAfterAFailedTryAndGivesEmptyWhenAllFail() throws Exception {
        final List<String> tries = new ArrayList<String>();
        // Port 0 makes the system pick a free port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                tries.add(exchange.getRequestURI().getPath());
                byte[] body = "done".getBytes();
                // Tries 1 and 2 get 500 and try 3 gets 200, so "done" comes back only if request
                // tries at least three times.
                exchange.sendResponseHeaders(tries.size() < 3 ? 500 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/own/path";
        try {
            assertEquals("done", Internet.request(url, null));
            // Each retry asks for the same full path it was given.
            assertEquals(Arrays.asList("/own/path", "/own/path", "/own/path"), tries);
        } finally {
            server.stop(0);
        }
        // With the server stopped, every try fails, and request returns "" instead of throwing.
        assertEquals("", Internet.request(url, null));
    }
}
