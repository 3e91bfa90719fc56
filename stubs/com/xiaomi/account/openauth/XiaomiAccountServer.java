// Stand-in for Xiaomi's account server, on loopback: it answers the open id and the profile for
// the tokens that the SDK stand-in (XiaomiOAuthorize) issued.
package com.xiaomi.account.openauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class XiaomiAccountServer {
    private static String baseUrl;

    /** Starts the server once on a free port and returns its base URL, ending in "/user/". */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/user/", XiaomiAccountServer::handle);
            server.start();
            InetSocketAddress address = server.getAddress();
            baseUrl = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/user/";
        }
        return baseUrl;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String token = form.get("token");
        String[] issued = token == null ? null : XiaomiOAuthorize.ISSUED.get(token);
        String path = exchange.getRequestURI().getPath();
        int status = 401;
        String answer = "{\"error\":\"invalid token\"}";
        if ("POST".equals(exchange.getRequestMethod()) && issued != null && issued[0].equals(form.get("clientId"))) {
            if (path.equals("/user/openidV2")) {
                status = 200;
                String openId = UUID.nameUUIDFromBytes((issued[0] + "/" + issued[1]).getBytes(StandardCharsets.UTF_8)).toString();
                answer = "{\"openId\":" + JSONObject.quote(openId) + "}";
            } else if (path.equals("/user/profile") && issued[2].equals(form.get("macKey"))) {
                status = 200;
                answer = "{\"name\":" + JSONObject.quote(issued[1]) + "}";
            } else {
                answer = "{\"error\":\"invalid mac key\"}";
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
