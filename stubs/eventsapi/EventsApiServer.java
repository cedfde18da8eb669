// Stand-in for the Events API v2 service, which can't be reached from here: checks each event posted to
// /v2/enqueue and answers 202 with its dedup_key, or 400 with the problems found.
package eventsapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EventsApiServer {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v2/enqueue", EventsApiServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Listening on port " + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        List<String> errors = new ArrayList<>();
        JsonNode event = objectMapper.missingNode();
        try {
            event = objectMapper.readTree(exchange.getRequestBody());
        } catch (IOException e) {
            errors.add("Body is not JSON.");
        }
        String action = event.path("event_action").asText();
        String dedupKey = event.path("dedup_key").asText();
        JsonNode payload = event.path("payload");
        if (event.path("routing_key").asText().isBlank()) {
            errors.add("routing_key is required.");
        }
        if (action.equals("trigger")) {
            for (String field : List.of("summary", "source")) {
                if (payload.path(field).asText().isBlank()) {
                    errors.add("payload." + field + " is required.");
                }
            }
            if (!List.of("critical", "error", "warning", "info").contains(payload.path("severity").asText())) {
                errors.add("payload.severity must be critical, error, warning or info.");
            }
        } else if (!List.of("acknowledge", "resolve").contains(action)) {
            errors.add("event_action must be trigger, acknowledge or resolve.");
        } else if (dedupKey.isBlank()) {
            errors.add("dedup_key is required for " + action + ".");
        }
        ObjectNode reply = objectMapper.createObjectNode();
        if (errors.isEmpty()) {
            reply.put("status", "success").put("message", "Event processed")
                    .put("dedup_key", dedupKey.isBlank() ? UUID.randomUUID().toString() : dedupKey);
        } else {
            reply.put("status", "invalid event").put("message", "Event object is invalid")
                    .set("errors", objectMapper.valueToTree(errors));
        }
        System.out.println(action + " " + reply);
        byte[] body = objectMapper.writeValueAsBytes(reply);
        // Answers only 202 or 400; unlike the real Events API v2, it never answers 429 when events
        // come too fast.
        exchange.sendResponseHeaders(errors.isEmpty() ? 202 : 400, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
