/*
 * Stand-in for the four backend services (basic, finance, schedule, transfer), which can't be had here.
 * Run: java stubs/BackendStub.java [data file]   (default stubs/backend.properties)
 * Listens on 9001 (the normal instance) and 9002 (the gray instance). It answers the seven identity
 * endpoints that TokenFilter calls from its data file, and every other request with a JSON echo of the
 * port it was reached on, the path with its query, and the authz and current-* headers it received.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BackendStub {
    static final Properties DATA = new Properties();

    public static void main(String[] args) throws Exception {
        try (FileReader in = new FileReader(args.length > 0 ? args[0] : "stubs/backend.properties")) {
            DATA.load(in);
        }
        for (int port : new int[] {9001, 9002}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", exchange -> answer(exchange, port));
            server.start();
        }
        System.out.println("backend stand-in listening on 9001 and 9002");
    }

    static void answer(HttpExchange exchange, int port) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body;
        switch (path) {
            case "/app.php/front-api/employee/whoami": {
                String[] token = lookup("token.", query.get("employee-token"));
                body = token == null ? fail("INVALID_TOKEN")
                        : ok("{\"userId\":" + str(token[0]) + ",\"employeeId\":" + str(token[1]) + "}");
                break;
            }
            case "/app.php/service-pad-api/site/whoami": {
                String[] tags = lookup("pad.", query.get("userId"));
                boolean registered = tags != null && Arrays.asList(tags).contains(query.get("deviceTag"));
                body = ok(str(registered ? "yes" : "no"));
                break;
            }
            case "/app.php/device-api/init/is-clock": {
                String[] clock = lookup("clock.", query.get("deviceTag"));
                body = clock == null ? fail("INVALID_DEVICE")
                        : ok("{\"user_id\":" + clock[0] + ",\"room_id\":" + clock[1] + "}");
                break;
            }
            case "/app.php/device-api/init/is-clock-with-code": {
                String[] clock = lookup("clock.", query.get("deviceTag"));
                String[] card = lookup("card.", query.get("code"));
                if (card == null) card = lookup("card.", query.get("handNumberCode"));
                body = clock == null ? fail("INVALID_DEVICE") : card == null ? fail("INVALID_EMPLOYEE")
                        : ok("{\"user_id\":" + clock[0] + ",\"employee_id\":" + card[0] + ",\"room_id\":" + clock[1] + "}");
                break;
            }
            case "/app.php/device-api/buttery/is-buttery": {
                String[] buttery = lookup("buttery.", query.get("deviceTag"));
                body = buttery == null ? fail("INVALID_DEVICE")
                        : ok("{\"user_id\":" + buttery[0] + ",\"buttery_id\":" + buttery[1] + "}");
                break;
            }
            case "/app.php/tv/whoami":
            case "/app.php/custom-display-api/site/whoami": {
                String[] user = lookup(path.startsWith("/app.php/tv/") ? "tv." : "display.", query.get("code"));
                body = user == null ? fail("INVALID_NODE") : ok("{\"user_id\":" + user[0] + "}");
                break;
            }
            default: {
                StringBuilder headers = new StringBuilder();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    String name = header.getKey().toLowerCase();
                    if (name.equals("authz") || name.startsWith("current-")) {
                        headers.append(headers.length() == 0 ? "" : ",").append(str(name)).append(':').append(str(header.getValue().get(0)));
                    }
                }
                String raw = exchange.getRequestURI().getRawQuery();
                body = "{\"port\":" + port + ",\"path\":" + str(path + (raw == null ? "" : "?" + raw))
                        + ",\"headers\":{" + headers + "}}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String[] lookup(String prefix, String key) {
        String value = key == null ? null : DATA.getProperty(prefix + key);
        return value == null ? null : value.split(",");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    static String ok(String data) {
        return "{\"code\":\"SUCCESS\",\"message\":\"\",\"data\":" + data + "}";
    }

    static String fail(String message) {
        return "{\"code\":\"ERROR\",\"message\":" + str(message) + ",\"data\":null}";
    }

    static String str(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
