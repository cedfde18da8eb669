/*
 * Tests event building and sending against the local EventsApiServer, which is started once for
 * the whole class. buildEvent is checked for field order, for fields it leaves out and for the
 * input it refuses. send is checked for the answers it returns on success, refusal and an unknown
 * path. The last test checks that the HTTP client is cached and rebuilt when the Jenkins proxy
 * settings change.
 */
package org.jenkinsci.plugins.pagerduty.util;

import static org.jenkinsci.plugins.pagerduty.util.PagerDutyEventsAPI.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import eventsapi.EventsApiServer;
import hudson.ProxyConfiguration;
import java.net.URI;
import java.util.List;
import jenkins.model.Jenkins;
import org.jenkinsci.plugins.pagerduty.PagerDutyParamHolder;
import org.jenkinsci.plugins.pagerduty.PagerDutyParamHolder.Severity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PagerDutyEventsAPITest {
    private static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; uri reads back the port actually bound.
        server = EventsApiServer.start(0);
    }

    private static URI uri(String path) {
        return URI.create("http://localhost:" + server.getAddress().getPort() + path);
    }

    /**
     * Fixes severity to error and leaves component, group and class null, so only the keys,
     * summary, source and details vary between cases.
     */
    private static PagerDutyParamHolder holder(String key, String dedupKey, String summary, String source, String details) {
        return new PagerDutyParamHolder(key, dedupKey, summary, source, Severity.error, null, null, null, details);
    }

    @Test
    void buildsTrigger() {
        // Compares the whole text, so the order of keys, the payload nesting and details turned
        // into a nested object all matter.
        assertEquals("{\"routing_key\":\"k\",\"event_action\":\"trigger\",\"dedup_key\":\"d\",\"payload\":{\"summary\":"
                + "\"sum\",\"source\":\"src\",\"severity\":\"critical\",\"component\":\"web\",\"group\":\"prod\","
                + "\"class\":\"deploy\",\"custom_details\":{\"a\":1}}}", buildEvent(new PagerDutyParamHolder("k", "d",
                "sum", "src", Severity.critical, "web", "prod", "deploy", "{\"a\":1}"), "trigger").toString());
    }

    @Test
    void leavesOutWhatIsNotToBeSent() {
        // With summary, source and details all null, an acknowledge event carries no payload key
        // at all.
        assertEquals("{\"routing_key\":\"k\",\"event_action\":\"acknowledge\",\"dedup_key\":\"d\"}",
                buildEvent(holder("k", "d", null, null, null), "acknowledge").toString());
        // An empty dedup key counts as absent.
        assertFalse(buildEvent(holder("k", "", "s", "src", null), "trigger").has("dedup_key"));
        // Details are dropped for resolve even when given as valid JSON.
        assertFalse(buildEvent(holder("k", "d", "s", "src", "{}"), "resolve").get("payload").has("custom_details"));
    }

    @Test
    void refusesBadInput() {
        // The five cases are a blank routing key, a blank summary, a null source, details that are
        // an array and details that are not JSON.
        for (var bad : List.of(holder(" ", null, "s", "src", null), holder("k", null, " ", "src", null),
                holder("k", null, "s", null, null), holder("k", null, "s", "src", "[1]"),
                holder("k", null, "s", "src", "{nope"))) {
            assertThrows(IllegalArgumentException.class, () -> buildEvent(bad, "trigger"));
        }
    }

    @Test
    void sendsTrigger() throws Exception {
        var response = send(uri("/v2/enqueue"), buildEvent(holder("k", null, "s", "src", null), "trigger"));
        assertEquals("success", response.get("status").asText());
        // No dedup key was sent, so the server made one up and returned it.
        assertFalse(response.get("dedup_key").asText().isBlank());
    }

    @Test
    void sendReturnsRefusalAndOtherStatuses() throws Exception {
        var acknowledge = buildEvent(holder("k", null, null, null, null), "acknowledge");
        var refused = send(uri("/v2/enqueue"), acknowledge);
        // A 400 answer is returned as its JSON body, not thrown.
        assertEquals("[\"dedup_key is required for acknowledge.\"]", refused.get("errors").toString());
        // No context is registered for this path, so HttpServer answers 404 with a non-JSON body,
        // which the test expects send to wrap with status, an empty message and the body text
        // under errors.
        var notFound = send(uri("/v2/other"), acknowledge);
        assertEquals("404", notFound.get("status").asText());
        assertEquals("", notFound.get("message").asText());
        assertTrue(notFound.get("errors").asText().contains("Not Found"));
    }

    @Test
    void rebuildsClientWhenProxySettingsChange() {
        var first = getHttpClient();
        // With the proxy unchanged, the same client instance is reused.
        assertSame(first, getHttpClient());
        // Constructing Jenkins makes it the instance getHttpClient consults.
        Jenkins jenkins = new Jenkins();
        try {
            jenkins.proxy = new ProxyConfiguration("proxy", 3128, "user", "old", null);
            var proxied = getHttpClient();
            assertNotSame(first, proxied);
            // Only the password differs, yet the client must still be rebuilt.
            jenkins.proxy = new ProxyConfiguration("proxy", 3128, "user", "new", null);
            assertNotSame(proxied, getHttpClient());
        } finally {
            // Clears the proxy so later tests get a client without one.
            jenkins.proxy = null;
        }
    }
}
