// Stand-in for the Events API v2 service, which can't be reached from here: checks each event POSTed to
// /v2/enqueue as that service asks and answers 202 with a dedup_key, or 400 with the problems found.
package eventsapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EventsApiServer {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final List<String> ACTIONS = List.of("trigger", "acknowledge", "resolve");
    private static final List<String> SEVERITIES = List.of("critical", "error", "warning", "info");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v2/enqueue", EventsApiServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Events API v2 stand-in at http://localhost:" + server.getAddress().getPort() + "/v2/enqueue");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        List<String> errors = new ArrayList<>();
        JsonNode event;
        try {
            event = objectMapper.readTree(exchange.getRequestBody());
        } catch (IOException e) {
            event = null;
        }
        String action = "";
        if (event == null || !event.isObject()) {
            errors.add("Event must be a JSON object.");
        } else {
            action = event.path("event_action").asText();
            if (event.path("routing_key").asText().isBlank()) {
                errors.add("'routing_key' is missing or blank.");
            }
            JsonNode payload = event.path("payload");
            if (!ACTIONS.contains(action)) {
                errors.add("'event_action' must be trigger, acknowledge or resolve.");
            } else if (action.equals("trigger")) {
                if (payload.path("summary").asText().isBlank()) {
                    errors.add("'payload.summary' is missing or blank.");
                }
                if (payload.path("source").asText().isBlank()) {
                    errors.add("'payload.source' is missing or blank.");
                }
                if (!SEVERITIES.contains(payload.path("severity").asText())) {
                    errors.add("'payload.severity' must be critical, error, warning or info.");
                }
            } else if (event.path("dedup_key").asText().isBlank()) {
                errors.add("'dedup_key' is required for " + action + ".");
            }
        }
        ObjectNode reply = objectMapper.createObjectNode();
        int status = errors.isEmpty() ? 202 : 400;
        if (errors.isEmpty()) {
            String dedupKey = event.path("dedup_key").asText();
            reply.put("status", "success").put("message", "Event processed")
                    .put("dedup_key", dedupKey.isBlank() ? UUID.randomUUID().toString().replace("-", "") : dedupKey);
            System.out.println(status + " " + action + " dedup_key=" + reply.get("dedup_key").asText());
        } else {
            reply.put("status", "invalid event").put("message", "Event object is invalid");
            reply.set("errors", objectMapper.valueToTree(errors));
            System.out.println(status + " " + action + " " + errors);
        }
        byte[] body = objectMapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
