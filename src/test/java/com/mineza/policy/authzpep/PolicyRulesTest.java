/*
 * Checks rules of the policy's parts directly. It covers how Jackson binds the property tables of
 * GaplAuthzPolicyConfiguration, what EvalWireBuilder.buildV2 leaves out, how AuthZenResponseMapper
 * reads a PDP reply, and which failure kind EvalSpan gives each error. The last test goes through
 * GatewayRun to see how failing or partial expressions shape the request the PDP receives.
 */
package com.mineza.policy.authzpep;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on and that the job tests do not reach. */
class PolicyRulesTest {

    @TempDir
    Path dir;

    @Test
    void propertyTablesSkipNamelessRowsAndKeepFirstPositions() throws Exception {
        // The rows in order: a=1 is kept, and the blank name and the missing name are dropped. b
        // with a null value becomes b with an empty string, and the second a replaces the value
        // but not the position, so the table is a=2 then b. A plain string where a table is
        // expected binds to an empty table.
        GaplAuthzPolicyConfiguration configuration = new ObjectMapper().readValue("""
                {"subjectPropertiesExpr": [{"name": "a", "value": "1"}, {"name": " ", "value": "x"}, {"value": "y"},
                                           {"name": "b", "value": null}, {"name": "a", "value": "2"}],
                 "actionPropertiesExpr": "scalar"}""", GaplAuthzPolicyConfiguration.class);
        assertThat(configuration.getSubjectPropertiesExpr()).containsExactly(entry("a", "2"), entry("b", ""));
        assertThat(configuration.getActionPropertiesExpr()).isEmpty();
    }

    @Test
    void wireRequestOmitsEmptyTablesButAlwaysHasAContext() {
        // Empty property tables, a null table and a null context are all passed in.
        JsonObject json = EvalWireBuilder.buildV2(new GaplAuthzPolicy.EvalParams(
                "r-1", "User", "alice", Map.of(), "read", null, "Doc", "doc-1", Map.of(), null));
        // No property field appears, but context is always present, as an empty object when none
        // was given.
        assertThat(json.fieldNames()).containsExactlyInAnyOrder(
                "version", "subjectType", "subjectId", "action", "resourceType", "resourceId", "context");
        assertThat(json.getJsonObject("context")).isEqualTo(new JsonObject());
    }

    @Test
    void responseMapperSkipsNullSlotsAndBlankReasons() {
        // Null slots in both arrays and a blank reason must be skipped; p1 has no name or effect,
        // so both come back as empty strings.
        JsonObject body = new JsonObject()
                .put("matchedPolicies", new JsonArray().addNull().add(new JsonObject().put("policyId", "p1")))
                .put("reasonAnnotations", new JsonArray().addNull().add(" ").add("owner"));
        assertThat(AuthZenResponseMapper.parseMatched(body))
                .containsExactly(new GaplAuthzPolicy.MatchedPolicySummary("p1", "", ""));
        assertThat(AuthZenResponseMapper.parseReasonAnnotations(body)).containsExactly("owner");
    }

    @Test
    void failureKindsFollowTheVocabulary() {
        // Bus failures map by their kind. A recipient failure maps by its code: 400, 500 and 503
        // are the codes StandInPdp fails with, and any other code, such as 418, gives pdp_failure.
        // Anything that is not a ReplyException is internal_error.
        assertThat(EvalSpan.failureKind(new ReplyException(ReplyFailure.NO_HANDLERS, -1, "x"))).isEqualTo("no_handlers");
        assertThat(EvalSpan.failureKind(new ReplyException(ReplyFailure.TIMEOUT, -1, "x"))).isEqualTo("timeout");
        Map.of(400, "bad_request", 500, "engine_error", 503, "no_snapshot", 418, "pdp_failure").forEach((code, kind) ->
                assertThat(EvalSpan.failureKind(new ReplyException(ReplyFailure.RECIPIENT_FAILURE, code, "x"))).isEqualTo(kind));
        assertThat(EvalSpan.failureKind(new IllegalStateException())).isEqualTo("internal_error");
    }

    @Test
    void expressionFailuresAreReplacedOrLeftOutAndPartialElIsLiteral() throws Exception {
        // X-Missing is never sent, so the subject expression fails; user-{#x} mixes plain text
        // with EL.
        JsonObject configuration = GatewayRun.configuration()
                .put("subjectExpr", "{#request.headers['X-Missing'][0]}")
                .put("resourceExpr", "user-{#x}")
                .put("subjectPropertiesExpr", new JsonObject()
                        .put("broken", "{#request.headers['X-Missing'][0]}")
                        .put("kept", "k"))
                .put("contextExpr", new JsonObject().put("requestId", "fixed"));
        try (GatewayRun run = new GatewayRun(GatewayRun.withPdp(configuration, dir, 0))) {
            run.get("alice");
            JsonObject sent = run.sent.get(0);
            // The failed subject expression gives an empty subjectId rather than failing the
            // request.
            assertThat(sent.getString("subjectId")).isEmpty();
            // A value that is not one whole EL template is sent as written.
            assertThat(sent.getString("resourceId")).isEqualTo("user-{#x}");
            // The failed property is left out while the others are kept.
            assertThat(sent.getJsonObject("subjectProperties").getMap()).isEqualTo(Map.of("kept", "k"));
            // A requestId given in contextExpr is kept as configured, and nothing else is added to
            // the context.
            assertThat(sent.getJsonObject("context").getMap()).isEqualTo(Map.of("requestId", "fixed"));
        }
    }
}
