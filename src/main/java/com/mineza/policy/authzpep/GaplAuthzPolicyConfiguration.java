/*
 * Holds the settings for an authorization check: expressions naming the subject, action and
 * resource and their types, maps of extra property and context expressions, and options for
 * denial, decision logging, tracing, evaluation timeout and the no-snapshot case. The four map
 * fields are read through ElPropertyMapDeserializer, and the class plugs into Gravitee as a
 * PolicyConfiguration. Several getters put a default in place of an absent value, so callers
 * should read settings through the getters rather than the fields.
 */
package com.mineza.policy.authzpep;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.Map;

public class GaplAuthzPolicyConfiguration implements PolicyConfiguration {

    /**
     * Three choices for the no-snapshot case; getNoSnapshotPolicy turns a null setting into DENY,
     * so clearing it acts like the default.
     */
    public enum NoSnapshotPolicy {
        DENY, RETRY_THEN_DENY, PERMIT
    }

    private String subjectExpr;
    private String subjectType;
    private String actionExpr;
    private String resourceExpr;
    private String resourceType;

    /**
     * This and the next three maps share one deserializer, and each getter returns an empty
     * immutable Map.of() when the field is null, so a caller must not try to add entries to a
     * returned map.
     */
    @JsonDeserialize(using = ElPropertyMapDeserializer.class)
    private Map<String, String> subjectPropertiesExpr;

    @JsonDeserialize(using = ElPropertyMapDeserializer.class)
    private Map<String, String> actionPropertiesExpr;

    @JsonDeserialize(using = ElPropertyMapDeserializer.class)
    private Map<String, String> resourcePropertiesExpr;

    @JsonDeserialize(using = ElPropertyMapDeserializer.class)
    private Map<String, String> contextExpr;

    /**
     * The initializer and getDenyStatus both supply 403, so an explicit 0 can never take effect:
     * setDenyStatus(0) still yields 403.
     */
    private int denyStatus = 403;
    private String denyMessage;
    private boolean logDecisions;
    /**
     * Only read through isDecisionLoggingEnabled, where it is OR'd with logDecisions.
     */
    @Deprecated
    private boolean auditDecisions;
    private boolean tracingEnabled;
    private boolean tracingRecordIds;
    /**
     * Millisecond defaults: 1000 for evaluation, 1500 for the snapshot wait, 200 between retries;
     * their getters return values as set, with no clamping of zero or negative numbers.
     */
    private long evalTimeoutMs = 1_000L;
    private NoSnapshotPolicy noSnapshotPolicy = NoSnapshotPolicy.DENY;
    private long noSnapshotMaxWaitMs = 1_500L;
    private long noSnapshotRetryDelayMs = 200L;

    public String getSubjectExpr() {
        return subjectExpr;
    }

    public void setSubjectExpr(String subjectExpr) {
        this.subjectExpr = subjectExpr;
    }

    public String getSubjectType() {
        return subjectType;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }

    public String getActionExpr() {
        return actionExpr;
    }

    public void setActionExpr(String actionExpr) {
        this.actionExpr = actionExpr;
    }

    public String getResourceExpr() {
        return resourceExpr;
    }

    public void setResourceExpr(String resourceExpr) {
        this.resourceExpr = resourceExpr;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Map<String, String> getSubjectPropertiesExpr() {
        // A null field yields Map.of() rather than null, so callers can iterate without a null
        // check; the same holds for the other three map getters.
        return subjectPropertiesExpr == null ? Map.of() : subjectPropertiesExpr;
    }

    public void setSubjectPropertiesExpr(Map<String, String> subjectPropertiesExpr) {
        this.subjectPropertiesExpr = subjectPropertiesExpr;
    }

    public Map<String, String> getActionPropertiesExpr() {
        return actionPropertiesExpr == null ? Map.of() : actionPropertiesExpr;
    }

    public void setActionPropertiesExpr(Map<String, String> actionPropertiesExpr) {
        this.actionPropertiesExpr = actionPropertiesExpr;
    }

    public Map<String, String> getResourcePropertiesExpr() {
        return resourcePropertiesExpr == null ? Map.of() : resourcePropertiesExpr;
    }

    public void setResourcePropertiesExpr(Map<String, String> resourcePropertiesExpr) {
        this.resourcePropertiesExpr = resourcePropertiesExpr;
    }

    public Map<String, String> getContextExpr() {
        return contextExpr == null ? Map.of() : contextExpr;
    }

    public void setContextExpr(Map<String, String> contextExpr) {
        this.contextExpr = contextExpr;
    }

    public int getDenyStatus() {
        // Worked cases: a stored 0 returns 403, and a stored 401 returns 401 unchanged.
        return denyStatus == 0 ? 403 : denyStatus;
    }

    public void setDenyStatus(int denyStatus) {
        this.denyStatus = denyStatus;
    }

    public String getDenyMessage() {
        return denyMessage;
    }

    public void setDenyMessage(String denyMessage) {
        this.denyMessage = denyMessage;
    }

    public boolean isLogDecisions() {
        return logDecisions;
    }

    public void setLogDecisions(boolean logDecisions) {
        this.logDecisions = logDecisions;
    }

    /**
     * Legacy configuration property; use {@link #logDecisions} instead.
     */
    @Deprecated
    public boolean isAuditDecisions() {
        return auditDecisions;
    }

    @Deprecated
    public void setAuditDecisions(boolean auditDecisions) {
        this.auditDecisions = auditDecisions;
    }

    /**
     * Resolves the effective decision-logging flag from the canonical {@link #logDecisions}
     * property OR'd with the legacy {@link #auditDecisions} property.
     */
    public boolean isDecisionLoggingEnabled() {
        // Worked case: logDecisions false with auditDecisions true returns true; only both false
        // disables logging.
        return logDecisions || auditDecisions;
    }

    public boolean isTracingEnabled() {
        return tracingEnabled;
    }

    public void setTracingEnabled(boolean tracingEnabled) {
        this.tracingEnabled = tracingEnabled;
    }

    public boolean isTracingRecordIds() {
        return tracingRecordIds;
    }

    public void setTracingRecordIds(boolean tracingRecordIds) {
        this.tracingRecordIds = tracingRecordIds;
    }

    public long getEvalTimeoutMs() {
        return evalTimeoutMs;
    }

    public void setEvalTimeoutMs(long evalTimeoutMs) {
        this.evalTimeoutMs = evalTimeoutMs;
    }

    public NoSnapshotPolicy getNoSnapshotPolicy() {
        // Null can reach this field only through setNoSnapshotPolicy(null) or a null from
        // deserialization, since the initializer sets DENY.
        return noSnapshotPolicy == null ? NoSnapshotPolicy.DENY : noSnapshotPolicy;
    }

    public void setNoSnapshotPolicy(NoSnapshotPolicy noSnapshotPolicy) {
        this.noSnapshotPolicy = noSnapshotPolicy;
    }

    public long getNoSnapshotMaxWaitMs() {
        return noSnapshotMaxWaitMs;
    }

    public void setNoSnapshotMaxWaitMs(long noSnapshotMaxWaitMs) {
        this.noSnapshotMaxWaitMs = noSnapshotMaxWaitMs;
    }

    public long getNoSnapshotRetryDelayMs() {
        return noSnapshotRetryDelayMs;
    }

    public void setNoSnapshotRetryDelayMs(long noSnapshotRetryDelayMs) {
        this.noSnapshotRetryDelayMs = noSnapshotRetryDelayMs;
    }
}
