/*
 * Stand-in for the gateway's authorization engine (PDP): answers the policy's version-2 requests on
 * the event bus by evaluating them against a small rule snapshot.
 */
package com.mineza.stubs;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A snapshot is a list of rules {@code {id, name, effect, subjectType, subjectId, action, resourceType,
 * resourceId, when, reason}}. A match field that is absent or {@code "*"} matches any value; {@code when}
 * maps {@code subject.<name>}, {@code action.<name>}, {@code resource.<name>} or {@code context.<name>} to
 * a value the request must hold, compared as strings. Any matching forbid gives FORBID, else any matching
 * permit gives PERMIT, else NOT_APPLICABLE.
 */
public final class StandInPdp {

    public static final String ADDRESS = "service:authz-pdp";

    private static final List<String> MATCH_FIELDS =
            List.of("subjectType", "subjectId", "action", "resourceType", "resourceId");
    private static final Map<String, String> WHEN_SOURCES = Map.of(
            "subject", "subjectProperties",
            "action", "actionProperties",
            "resource", "resourceProperties",
            "context", "context");

    /** Null until a snapshot is loaded: every request then fails with 503. */
    private volatile JsonArray rules;

    private StandInPdp() {}

    public static StandInPdp register(Vertx vertx) {
        StandInPdp pdp = new StandInPdp();
        vertx.eventBus().<JsonObject>consumer(ADDRESS, pdp::handle);
        return pdp;
    }

    public void load(JsonArray snapshot) {
        this.rules = snapshot;
    }

    private void handle(Message<JsonObject> message) {
        JsonArray snapshot = rules;
        if (snapshot == null) {
            message.fail(503, "no policy snapshot loaded");
            return;
        }
        JsonObject request = message.body();
        if (request == null
                || !Objects.equals(request.getValue("version"), 2)
                || MATCH_FIELDS.stream().anyMatch(field -> request.getValue(field) == null)) {
            message.fail(400, "bad request: version 2 with subjectType, subjectId, action, resourceType and resourceId");
            return;
        }
        try {
            message.reply(evaluate(snapshot, request));
        } catch (RuntimeException e) {
            message.fail(500, "engine error: " + e);
        }
    }

    private static JsonObject evaluate(JsonArray snapshot, JsonObject request) {
        long start = System.nanoTime();
        List<JsonObject> matching = snapshot.stream()
                .map(JsonObject.class::cast)
                .filter(rule -> matches(rule, request))
                .toList();
        List<JsonObject> forbids = withEffect(matching, "forbid");
        List<JsonObject> permits = withEffect(matching, "permit");
        String decision = !forbids.isEmpty() ? "FORBID" : !permits.isEmpty() ? "PERMIT" : "NOT_APPLICABLE";
        List<JsonObject> deciding = !forbids.isEmpty() ? forbids : permits;

        JsonArray matched = new JsonArray();
        JsonArray reasons = new JsonArray();
        for (JsonObject rule : deciding) {
            matched.add(new JsonObject()
                    .put("policyId", rule.getString("id"))
                    .put("policyName", rule.getString("name"))
                    .put("effect", rule.getString("effect")));
            if (rule.getString("reason") != null) {
                reasons.add(rule.getString("reason"));
            }
        }
        return new JsonObject()
                .put("decision", decision)
                .put("matchedPolicies", matched)
                .put("reasonAnnotations", reasons)
                .put("evaluationDurationNs", System.nanoTime() - start);
    }

    private static List<JsonObject> withEffect(List<JsonObject> rules, String effect) {
        return rules.stream().filter(rule -> effect.equals(rule.getString("effect"))).toList();
    }

    private static boolean matches(JsonObject rule, JsonObject request) {
        for (String field : MATCH_FIELDS) {
            Object expected = rule.getValue(field);
            if (expected != null && !"*".equals(expected) && !expected.equals(request.getValue(field))) {
                return false;
            }
        }
        JsonObject when = rule.getJsonObject("when", new JsonObject());
        for (String key : when.fieldNames()) {
            int dot = key.indexOf('.');
            String source = dot < 0 ? null : WHEN_SOURCES.get(key.substring(0, dot));
            if (source == null) {
                throw new IllegalArgumentException("rule " + rule.getString("id") + ": unknown when key " + key);
            }
            JsonObject values = request.getJsonObject(source);
            Object actual = values == null ? null : values.getValue(key.substring(dot + 1));
            if (actual == null || !actual.toString().equals(String.valueOf(when.getValue(key)))) {
                return false;
            }
        }
        return true;
    }
}
