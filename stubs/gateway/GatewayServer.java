// Stand-in for the gateway API server behind api.example (not to be had here): answers
// POST /api/gateway/call/1.4/getApp with {"app":[...]}, the apps of a data file (apps.json
// beside this file) whose appid and bundleid are those sent. Point api.example at this
// machine with a setting (stubs/hosts, given to the JVM as -Djdk.net.hosts.file).
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayServer {

    public static final File APPS = new File("stubs/gateway/apps.json");

    private final HttpServer server;

    public GatewayServer(final File apps, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/gateway/call/1.4/getApp", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                try {
                    Map<String, String> form = new HashMap<String, String>();
                    String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                    for (String pair : body.split("&")) {
                        String[] kv = pair.split("=", 2);
                        form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                    JSONArray all = new JSONArray(new String(Files.readAllBytes(apps.toPath()), "UTF-8"));
                    JSONArray found = new JSONArray();
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject app = all.getJSONObject(i);
                        if (app.optString("appid").equals(form.get("appid")) && app.optString("bundleid").equals(form.get("bundleid")))
                            found.put(app);
                    }
                    answer = new JSONObject().put("app", found).toString().getBytes("UTF-8");
                } catch (Exception e) {
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
