package org.jenkinsci.plugins.pagerduty.util;

import static org.jenkinsci.plugins.pagerduty.util.PagerDutyEventsAPI.buildEvent;
import static org.jenkinsci.plugins.pagerduty.util.PagerDutyEventsAPI.getHttpClient;
import static org.jenkinsci.plugins.pagerduty.util.PagerDutyEventsAPI.send;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import eventsapi.EventsApiServer;
import hudson.ProxyConfiguration;
import java.net.URI;
import java.net.http.HttpClient;
import jenkins.model.Jenkins;
import org.jenkinsci.plugins.pagerduty.PagerDutyParamHolder;
import org.jenkinsci.plugins.pagerduty.PagerDutyParamHolder.Severity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PagerDutyEventsAPITest {
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = EventsApiServer.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static URI uri(String path) {
        return URI.create("http://localhost:" + server.getAddress().getPort() + path);
    }

    private static PagerDutyParamHolder holder(String routingKey, String dedupKey, String summary, String source,
                                               String customDetails) {
        return new PagerDutyParamHolder(routingKey, dedupKey, summary, source, Severity.error, null, null, null,
                customDetails);
    }

    @Test
    void buildsTriggerWithEveryField() {
        PagerDutyParamHolder all = new PagerDutyParamHolder("key", "d1", "Build failed", "ci", Severity.critical,
                "web", "prod", "deploy", "{\"build\":42}");
        assertEquals("{\"routing_key\":\"key\",\"event_action\":\"trigger\",\"dedup_key\":\"d1\",\"payload\":"
                + "{\"summary\":\"Build failed\",\"source\":\"ci\",\"severity\":\"critical\",\"component\":\"web\","
                + "\"group\":\"prod\",\"class\":\"deploy\",\"custom_details\":{\"build\":42}}}",
                buildEvent(all, "trigger").toString());
    }

    @Test
    void leavesOutWhatIsNotToBeSent() {
        assertEquals("{\"routing_key\":\"key\",\"event_action\":\"acknowledge\",\"dedup_key\":\"d1\"}",
                buildEvent(holder("key", "d1", null, null, null), "acknowledge").toString());
        assertFalse(buildEvent(holder("key", "", "s", "src", null), "trigger").has("dedup_key"));
        assertFalse(buildEvent(holder("key", "d1", "s", "src", "{}"), "resolve").get("payload").has("custom_details"));
    }

    @Test
    void refusesBadInput() {
        assertRefused("routingKey must not be null", holder(" ", null, "s", "src", null));
        assertRefused("summary cannot be blank.", holder("key", null, " ", "src", null));
        assertRefused("source cannot be blank.", holder("key", null, "s", null, null));
        assertRefused("customDetails must be a JSON object.", holder("key", null, "s", "src", "[1]"));
        assertRefused("customDetails must be a JSON object: ", holder("key", null, "s", "src", "{nope"));
    }

    private static void assertRefused(String message, PagerDutyParamHolder paramHolder) {
        String got = assertThrows(IllegalArgumentException.class, () -> buildEvent(paramHolder, "trigger")).getMessage();
        assertTrue(got.startsWith(message), got);
    }

    @Test
    void sendsTriggerAndGetsDedupKey() throws Exception {
        JsonNode response = send(uri("/v2/enqueue"), buildEvent(holder("key", null, "s", "src", null), "trigger"));
        assertEquals("success", response.get("status").asText());
        assertFalse(response.get("dedup_key").asText().isBlank());
    }

    @Test
    void sendReturnsRefusalAndOtherStatuses() throws Exception {
        JsonNode refused = send(uri("/v2/enqueue"), buildEvent(holder("key", null, null, null, null), "acknowledge"));
        assertEquals("invalid event", refused.get("status").asText());
        assertEquals("'dedup_key' is required for acknowledge.", refused.get("errors").get(0).asText());
        JsonNode notFound = send(uri("/v2/other"), buildEvent(holder("key", null, "s", "src", null), "trigger"));
        assertEquals("404", notFound.get("status").asText());
        assertEquals("", notFound.get("message").asText());
        assertTrue(notFound.get("errors").asText().contains("Not Found"));
    }

    @Test
    void rebuildsClientWhenProxySettingsChange() {
        HttpClient first = getHttpClient();
        assertSame(first, getHttpClient());
        Jenkins jenkins = new Jenkins();
        try {
            jenkins.proxy = new ProxyConfiguration("proxy.local", 3128, "user", "old", null);
            HttpClient proxied = getHttpClient();
            assertNotSame(first, proxied);
            assertTrue(proxied.proxy().isPresent());
            assertSame(proxied, getHttpClient());
            jenkins.proxy = new ProxyConfiguration("proxy.local", 3128, "user", "new", null);
            assertNotSame(proxied, getHttpClient());
        } finally {
            jenkins.proxy = null;
        }
    }
}
