/*
 * Holds the values one Events API event is built from: the routing and dedup keys, the payload
 * fields, a severity, and custom details as JSON text. Nothing can change after construction. No
 * value is checked here; the tests show buildEvent refusing blank or malformed values and leaving
 * out the ones not to be sent.
 */
package org.jenkinsci.plugins.pagerduty;

public class PagerDutyParamHolder {
    /**
     * The constants are lower case because the tests expect the name itself, such as critical, as
     * the payload severity text.
     */
    public enum Severity { critical, error, warning, info }

    private final String routingKey;
    private final String dedupKey;
    private final String incidentSummary;
    private final String incidentSource;
    private final Severity incidentSeverity;
    private final String incidentComponent;
    private final String incidentGroup;
    private final String incidentClass;
    /**
     * JSON text, not a parsed value; the tests expect buildEvent to refuse anything that is not a
     * JSON object, such as [1] or {nope.
     */
    private final String customDetails;

    /**
     * Stores each reference exactly as given, nulls included; seven of the arguments are Strings,
     * so swapping two of them compiles without error.
     */
    public PagerDutyParamHolder(String routingKey, String dedupKey, String incidentSummary, String incidentSource,
                                Severity incidentSeverity, String incidentComponent, String incidentGroup,
                                String incidentClass, String customDetails) {
        this.routingKey = routingKey;
        this.dedupKey = dedupKey;
        this.incidentSummary = incidentSummary;
        this.incidentSource = incidentSource;
        this.incidentSeverity = incidentSeverity;
        this.incidentComponent = incidentComponent;
        this.incidentGroup = incidentGroup;
        this.incidentClass = incidentClass;
        this.customDetails = customDetails;
    }

    public String getRoutingKey() { return routingKey; }
    public String getDedupKey() { return dedupKey; }
    public String getIncidentSummary() { return incidentSummary; }
    public String getIncidentSource() { return incidentSource; }
    public Severity getIncidentSeverity() { return incidentSeverity; }
    public String getIncidentComponent() { return incidentComponent; }
    public String getIncidentGroup() { return incidentGroup; }
    public String getIncidentClass() { return incidentClass; }
    public String getCustomDetails() { return customDetails; }
}
