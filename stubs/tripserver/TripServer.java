// Stand-in for the trip endpoint that BackgroundService polls, a server that can't be had here.
// It answers each POST from what was sent: a JSON object whose driverId is one of the drivers on a
// trip gets the message "ontrip", any other object "notrip", a body that is not a JSON object 400.
// Start: java stubs/tripserver/TripServer.java PORT [DRIVER_ID ...]  (listens on 127.0.0.1 only)
package tripserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TripServer {
    private static final Pattern DRIVER_ID = Pattern.compile("\"driverId\"\\s*:\\s*\"([^\"]*)\"");

    public static HttpServer start(int port, Set<String> onTrip) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, onTrip));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Set<String> onTrip) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        System.out.println("POST " + exchange.getRequestURI() + " " + body);
        int code;
        String reply;
        if (!body.startsWith("{") || !body.endsWith("}")) {
            code = 400;
            reply = "{\"status\":\"error\",\"message\":\"expected a JSON object\"}";
        } else {
            Matcher m = DRIVER_ID.matcher(body);
            boolean trip = m.find() && onTrip.contains(m.group(1));
            code = 200;
            reply = "{\"status\":\"success\",\"message\":\"" + (trip ? "ontrip" : "notrip") + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        List<String> onTrip = Arrays.asList(args).subList(1, args.length);
        start(port, Set.copyOf(onTrip));
        System.out.println("Trip server on http://127.0.0.1:" + port + "/, on a trip: " + onTrip);
    }
}
