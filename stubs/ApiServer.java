// A stand-in for the app's API server, which cannot be had here: it keeps the push registrations
// that the app sends and prints each call. Run as: java stubs/ApiServer.java [port] (default 8080).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    // Registrations by kind (Members or Patrols), then by member number.
    private static final Map<String, Map<String, String>> registrations = new TreeMap<>();
    private static final Pattern TOKEN_PATH = Pattern.compile("/api/(Members|Patrols)/(Set|Unset)NotificationToken");
    // The app sends its fields with unquoted keys: {memberNumber:"42",...}
    private static final Pattern FIELD = Pattern.compile("(\\w+)\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("API stand-in listening on http://localhost:" + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));

        Matcher token = TOKEN_PATH.matcher(path);
        int status = 200;
        if (method.equals("POST") && token.matches()) {
            Map<String, String> fields = new TreeMap<>();
            for (Matcher m = FIELD.matcher(body); m.find(); ) fields.put(m.group(1), m.group(2));
            Map<String, String> kind = registrations.computeIfAbsent(token.group(1), k -> new TreeMap<>());
            if (token.group(2).equals("Set"))
                kind.put(fields.get("memberNumber"), "provider " + fields.get("notificationProviderToken")
                        + ", token " + fields.get("notificationToken"));
            else
                kind.remove(fields.get("memberNumber"));
            System.out.println("  registrations: " + registrations);
        } else if (method.equals("GET") && path.equals("/api/Patrols/NotifyDriver")) {
            System.out.println("  notify about call " + exchange.getRequestURI().getQuery().replace("callId=", "")
                    + " to Patrols " + registrations.getOrDefault("Patrols", Map.of()));
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
