/*
 * Stand-in for the entitlements server, which can't be had here. Run it on this machine with
 * `java stubs/EntitlementsServer.java [port]` (default 8080, the port in assets/settings.plist).
 * It records and prints each request it gets and answers with what it has recorded for the
 * requesting device: the number of requests, the actions asked for and its last push token.
 * It is not part of the app's build.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntitlementsServer {
    private static final Map<String, List<Map<String, String>>> requestsByDevice = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = new HashMap<>();
            String path = exchange.getRequestURI().getPath();
            request.put("do", path.substring(path.lastIndexOf('/') + 1));
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                request.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request);
            String answer;
            synchronized (requestsByDevice) {
                List<Map<String, String>> recorded =
                        requestsByDevice.computeIfAbsent(request.get("uuid"), uuid -> new ArrayList<>());
                recorded.add(request);
                List<String> actions = new ArrayList<>();
                String token = "";
                for (Map<String, String> earlier : recorded) {
                    actions.add(earlier.get("do"));
                    token = earlier.getOrDefault("token", token);
                }
                answer = "{\"uuid\":\"" + request.get("uuid") + "\",\"requests\":" + recorded.size()
                        + ",\"actions\":\"" + String.join(",", actions) + "\",\"token\":\"" + token + "\"}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Entitlements server stand-in on http://localhost:" + port + "/");
    }
}
