/*
 * Lets one event be built and sent from the command line through the same two calls the plugin
 * makes, printing both the event and the reply.
 */
package org.jenkinsci.plugins.pagerduty.util;

import com.fasterxml.jackson.databind.node.ObjectNode;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import org.jenkinsci.plugins.pagerduty.PagerDutyParamHolder;

// Does the caller's part: builds an event from the URI and name=value arguments, prints it, sends it.
public class SendEventExample {
    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        // Starts at 1 because args[0] is the URI.
        for (int i = 1; i < args.length; i++) {
            // The limit of 2 keeps any further = signs in the value; an argument with no = gives a
            // single-element array, so pair[1] throws ArrayIndexOutOfBoundsException. A repeated
            // name keeps its last value.
            String[] pair = args[i].split("=", 2);
            params.put(pair[0], pair[1]);
        }
        // valueOf needs the exact lower-case constant name and throws IllegalArgumentException for
        // anything else.
        String severity = params.get("incidentSeverity");
        PagerDutyParamHolder paramHolder = new PagerDutyParamHolder(params.get("routingKey"), params.get("dedupKey"),
                params.get("incidentSummary"), params.get("incidentSource"),
                severity == null ? null : PagerDutyParamHolder.Severity.valueOf(severity),
                params.get("incidentComponent"), params.get("incidentGroup"), params.get("incidentClass"),
                params.get("customDetails"));
        // Without an action argument, null is passed as the action.
        ObjectNode event = PagerDutyEventsAPI.buildEvent(paramHolder, params.get("action"));
        System.out.println("Event: " + event);
        System.out.println("Response: " + PagerDutyEventsAPI.send(URI.create(args[0]), event));
    }
}
