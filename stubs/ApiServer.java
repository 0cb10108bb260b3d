/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that serves POST /api/member/bindDevice as app.ApiService names it.
 * A request without cid, or whose token is not the MD5 of the other five fields by
 * SecurityUtils' rule, gets a non-zero code; otherwise the phone and cid are recorded and
 * printed, and the answer is code 0.
 * Start: java stubs/ApiServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {
    /** cid to phone of every bound device */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/member/bindDevice", this::bindDevice);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void bindDevice(HttpExchange exchange) throws IOException {
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply = "{\"code\":1,\"message\":\"POST only\"}";
        } else {
            Map<String, String> params = new TreeMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String token = params.remove("token");
            String cid = params.get("cid");
            if (cid == null || cid.isEmpty()) {
                reply = "{\"code\":1,\"message\":\"cid missing\"}";
            } else if (!token(params).equals(token)) {
                reply = "{\"code\":2,\"message\":\"token mismatch\"}";
            } else {
                String phone = params.getOrDefault("phone", "");
                devices.put(cid, phone);
                System.out.println("bound cid " + cid + " for phone " + phone);
                reply = "{\"code\":0,\"message\":\"ok\"}";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** MD5, lower-case hex, of the fields sorted by name and joined as k=v with & */
    private static String token(Map<String, String> sorted) {
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            joined.append(joined.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(Integer.parseInt(args[0]));
        System.out.println("ApiServer listening on 127.0.0.1:" + args[0]);
    }
}
