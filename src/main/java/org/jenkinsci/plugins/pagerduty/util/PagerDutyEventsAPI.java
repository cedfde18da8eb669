package org.jenkinsci.plugins.pagerduty.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hudson.ProxyConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.pagerduty.PagerDutyParamHolder;

class PagerDutyEventsAPI {
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static List<Object> proxySettings;

    private static HttpClient httpClient;

    /**
     * Builds a PagerDuty Events API event of the desired action: trigger, acknowledge or resolve.
     *
     * @param paramHolder the params to build the event request
     * @param action      trigger, acknowledge or resolve
     * @return the event to send to the Events API
     */
    static ObjectNode buildEvent(PagerDutyParamHolder paramHolder, String action) {
        // Blank routing keys are rejected as well as null ones.
        if (paramHolder.getRoutingKey() == null || paramHolder.getRoutingKey().isBlank()) {
            throw new IllegalArgumentException("routingKey must not be null, it is a mandatory param");
        }
        ObjectNode event = objectMapper.createObjectNode();
        event.put("routing_key", paramHolder.getRoutingKey());
        event.put("event_action", action);
        // An empty dedup key is left out rather than sent.
        if (paramHolder.getDedupKey() != null && !paramHolder.getDedupKey().isEmpty()) {
            event.put("dedup_key", paramHolder.getDedupKey());
        }
        // required for trigger
        boolean isTrigger = "trigger".equals(action);
        boolean hasSummary = paramHolder.getIncidentSummary() != null && !paramHolder.getIncidentSummary().isBlank();
        boolean hasSource = paramHolder.getIncidentSource() != null && !paramHolder.getIncidentSource().isBlank();
        if (isTrigger && !hasSummary) {
            throw new IllegalArgumentException("summary cannot be blank.");
        }
        if (isTrigger && !hasSource) {
            throw new IllegalArgumentException("source cannot be blank.");
        }
        // payload
        if (hasSummary && hasSource) {
            // The payload is added only when both summary and source are present, so acknowledge
            // or resolve events without them carry no payload at all.
            ObjectNode payload = event.putObject("payload");
            payload.put("summary", paramHolder.getIncidentSummary());
            payload.put("source", paramHolder.getIncidentSource());
            payload.put("severity", paramHolder.getIncidentSeverity().toString());
            if (paramHolder.getIncidentComponent() != null) {
                payload.put("component", paramHolder.getIncidentComponent());
            }
            if (paramHolder.getIncidentGroup() != null) {
                payload.put("group", paramHolder.getIncidentGroup());
            }
            if (paramHolder.getIncidentClass() != null) {
                payload.put("class", paramHolder.getIncidentClass());
            }
            // Custom details are sent only with trigger events and must parse to a JSON object.
            // For example, "[1]" or "42" is rejected.
            if (isTrigger && paramHolder.getCustomDetails() != null && !paramHolder.getCustomDetails().isBlank()) {
                JsonNode customDetails;
                try {
                    customDetails = objectMapper.readTree(paramHolder.getCustomDetails());
                } catch (IOException e) {
                    throw new IllegalArgumentException("customDetails must be a JSON object: " + e.getMessage(), e);
                }
                if (!customDetails.isObject()) {
                    throw new IllegalArgumentException("customDetails must be a JSON object.");
                }
                payload.set("custom_details", customDetails);
            }
        }

        return event;
    }

    /**
     * Try to send a PagerDuty Events API v2 request and get its response.
     *
     * @param eventsAPIV2URI Events API v2 URI
     * @param event          to send
     * @return the response
     * @throws IOException          if the request fails due to some I/O error
     * @throws InterruptedException if the request fails due to a signal
     */
    static JsonNode send(URI eventsAPIV2URI,
                         ObjectNode event) throws IOException, InterruptedException {
        // Each request may take up to 60 seconds overall, while the client limits connecting to 10
        // seconds.
        HttpRequest request = ProxyConfiguration.newHttpRequestBuilder(eventsAPIV2URI)
                .timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(event)))
                .build();

        HttpResponse<String> response = getHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // A 400 is parsed like a success because its body is expected to be JSON describing the
        // errors. A non-JSON body here makes readTree throw IOException.
        if (response.statusCode() == 200
                || response.statusCode() == 201
                || response.statusCode() == 202
                || response.statusCode() == 400) {
            return objectMapper.readTree(response.body());
        }
        // fake a PagerDuty aligned response
        ObjectNode pagerDutyFakeResponse = objectMapper.createObjectNode();
        // Other statuses get a response with the same status, message and errors fields, so
        // callers read one shape. The raw body becomes the errors text.
        pagerDutyFakeResponse.put("status", String.valueOf(response.statusCode()));
        pagerDutyFakeResponse.put("message", "");
        pagerDutyFakeResponse.put("errors", response.body());
        return pagerDutyFakeResponse;
    }

    /**
     * Get existing HTTP Client or create new one. Does take into account Jenkins Proxy configuration.
     *
     * @return the proxy configured HTTP client
     */
    static synchronized HttpClient getHttpClient() {
        // Synchronized because the cached client and its settings are static and must be read and
        // replaced together.
        final Jenkins jenkins = Jenkins.getInstanceOrNull();
        final ProxyConfiguration proxyConfig = jenkins == null ? null : jenkins.proxy;
        // Captures every proxy field that shapes the built client, including the password, so
        // changing only the credential still forces a rebuild.
        List<Object> currentProxySettings = proxyConfig == null ? null : Arrays.asList(
                proxyConfig.getName(),
                proxyConfig.getPort(),
                proxyConfig.getNoProxyHost(),
                proxyConfig.getUserName(),
                proxyConfig.getSecretPassword()
        );
        // The client is rebuilt whenever any proxy field differs from those it was built with. The
        // lists compare element by element, so two null settings (no Jenkins instance) also count
        // as unchanged.
        if (httpClient == null || !Objects.equals(proxySettings, currentProxySettings)) {
            httpClient = ProxyConfiguration.newHttpClientBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();
            proxySettings = currentProxySettings;
        }
        return httpClient;
    }
}
