/*
 * Stand-in for the entitlements server, which can't be had here. Run it on this machine with
 * `java stubs/EntitlementsServer.java [port]` (default 8080, the port in assets/settings.plist).
 * It records and prints each request, and answers with the requests recorded so far for the
 * same device (its uuid parameter). It is not part of the app's build.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntitlementsServer {
    private static final Pattern UUID = Pattern.compile("[?&]uuid=([^&]*)");
    private static final Map<String, List<String>> requestsByDevice = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestURI().toString();
            System.out.println(exchange.getRequestMethod() + " " + request);
            Matcher uuid = UUID.matcher(request);
            String answer;
            synchronized (requestsByDevice) {
                List<String> recorded = requestsByDevice.computeIfAbsent(uuid.find() ? uuid.group(1) : "", key -> new ArrayList<>());
                recorded.add(request);
                answer = recorded.size() + " request(s) from this device:\n" + String.join("\n", recorded) + "\n";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Entitlements server stand-in on http://localhost:" + port + "/");
    }
}
