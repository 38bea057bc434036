/*
 * Stand-in for the Nacos config server, which can't be had here.
 * Run: java stubs/NacosStub.java   (port 8848; configs are held in memory)
 * It serves just what nacos-client 1.2.1 and a user call of the 1.x open API:
 * GET and POST /nacos/v1/cs/configs (read, publish) and the client's long poll /nacos/v1/cs/configs/listener.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NacosStub {
    static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8848), 0);
        server.createContext("/nacos/v1/cs/configs", NacosStub::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("nacos stand-in listening on 8848");
    }

    static void answer(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
        form.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        if (exchange.getRequestURI().getPath().endsWith("/listener")) {
            String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
            long deadline = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout)) - 500;
            String changed = changed(form.getOrDefault("Listening-Configs", ""));
            while (changed.isEmpty() && System.currentTimeMillis() < deadline) {
                sleep();
                changed = changed(form.getOrDefault("Listening-Configs", ""));
            }
            send(exchange, 200, URLEncoder.encode(changed, StandardCharsets.UTF_8));
        } else if (exchange.getRequestMethod().equals("POST")) {
            CONFIGS.put(key(form.get("dataId"), form.get("group"), form.get("tenant")), form.getOrDefault("content", ""));
            send(exchange, 200, "true");
        } else {
            String content = CONFIGS.get(key(form.get("dataId"), form.get("group"), form.get("tenant")));
            send(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
        }
    }

    /** The entries dataId^2group^2md5[^2tenant]^1 whose content's MD5 differs, as dataId^2group[^2tenant]^1. */
    static String changed(String listening) {
        StringBuilder changed = new StringBuilder();
        for (String entry : listening.split("\u0001")) {
            String[] parts = entry.split("\u0002", -1);
            if (parts.length < 3) continue;
            String tenant = parts.length > 3 ? parts[3] : null;
            String content = CONFIGS.getOrDefault(key(parts[0], parts[1], tenant), "");
            if (!md5(content).equals(parts[2])) {
                changed.append(parts[0]).append('\u0002').append(parts[1]);
                if (tenant != null) changed.append('\u0002').append(tenant);
                changed.append('\u0001');
            }
        }
        return changed.toString();
    }

    static String md5(String content) {
        if (content.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String key(String dataId, String group, String tenant) {
        return dataId + "+" + group + "+" + (tenant == null ? "" : tenant);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> form = new HashMap<>();
        if (raw == null || raw.isEmpty()) return form;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void sleep() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
