package com.mineza.policy.authzpep;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.mineza.stubs.RecordingTracer.RecordedSpan;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** One test a job, each through the stand-in gateway and the stand-in PDP. */
class PolicyJobsTest {

    /**
     * JUnit gives each test method a fresh directory. withPdp writes snapshot.json into it and
     * overwrites it when one test starts several runs, which works because StandInGateway.start
     * reads the file before it returns.
     */
    @TempDir
    Path dir;

    @Test
    void loadsFromTheDescriptorAndBindsBothTableForms() throws Exception {
        // Reads the same plugin.properties resource that StandInGateway.loadPolicy uses to find
        // the policy class; the leading slash makes the lookup absolute rather than relative to
        // this package.
        Properties descriptor = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/plugin.properties")) {
            descriptor.load(in);
        }
        assertThat(descriptor)
                .containsEntry("id", "gapl-authz")
                .containsEntry("class", GaplAuthzPolicy.class.getName())
                .containsEntry("type", "policy");

        // The two table forms are subjectPropertiesExpr as an array of name/value rows and
        // contextExpr as a plain object; both must reach the PDP request as objects. denyStatus 0
        // tests the status used when no usable one is configured.
        JsonObject configuration = GatewayRun.configuration()
                .put("denyStatus", 0)
                .put("subjectPropertiesExpr", new JsonArray().add(new JsonObject().put("name", "dept").put("value", "eng")))
                .put("contextExpr", new JsonObject().put("tenant", "t1"));
        try (GatewayRun run = new GatewayRun(GatewayRun.withPdp(configuration, dir, 0))) {
            // Bob matches no snapshot rule, so the PDP answers NOT_APPLICABLE and the policy
            // denies; with denyStatus 0 the test expects 403 rather than 0.
            assertThat(run.get("bob").statusCode()).isEqualTo(403);
            // run.sent can be read at once: the interceptor adds the request as it is sent, before
            // the PDP replies and so before the response reaches get.
            assertThat(run.sent.get(0).getJsonObject("subjectProperties").getMap()).isEqualTo(Map.of("dept", "eng"));
            assertThat(run.sent.get(0).getJsonObject("context").getString("tenant")).isEqualTo("t1");
        }
    }

    @Test
    void permitsAfterSendingTheEvaluatedRequest() throws Exception {
        JsonObject configuration = GatewayRun.configuration()
                .put("subjectPropertiesExpr", new JsonObject().put("user", "{#request.headers['x-user'][0]}"))
                .put("actionPropertiesExpr", new JsonObject().put("method", "{#request.method}"))
                .put("resourcePropertiesExpr", new JsonObject().put("path", "{#request.path}"))
                .put("contextExpr", new JsonObject().put("api", "{#context.attributes['gravitee.attribute.api']}"));
        JsonObject settings = GatewayRun.withPdp(configuration, dir, 0)
                .put("attributes", new JsonObject().put("gravitee.attribute.api", "api-1"));
        try (GatewayRun run = new GatewayRun(settings)) {
            assertThat(run.get("alice").statusCode()).isEqualTo(200);
            JsonObject sent = run.sent.get(0);
            // The context's requestId differs on every request, so remove takes it out, returning
            // it for the not-blank check, before the whole request is compared exactly.
            assertThat(sent.getJsonObject("context").remove("requestId")).asString().isNotBlank();
            assertThat(sent).isEqualTo(new JsonObject("""
                    {"version": 2, "subjectType": "User", "subjectId": "alice", "action": "read",
                     "resourceType": "Doc", "resourceId": "doc-1", "context": {"api": "api-1"},
                     "subjectProperties": {"user": "alice"}, "actionProperties": {"method": "GET"},
                     "resourceProperties": {"path": "/docs"}}"""));
        }
    }

    @Test
    void deniesForbidAndNotApplicableWithTheConfiguredFailure() throws Exception {
        // mallory hits forbid rule f1 and bob matches no rule; both must give the configured 401
        // and Denied, so FORBID and NOT_APPLICABLE lead to the same failure.
        try (GatewayRun run = new GatewayRun(GatewayRun.withPdp(GatewayRun.configuration(), dir, 0))) {
            for (String user : List.of("mallory", "bob")) {
                JsonObject parameters = assertFailure(run.get(user), 401, "Denied");
                // The parameters carry a fresh requestId per request, checked and removed before
                // the rest is compared with the request's identity fields.
                assertThat(parameters.remove("requestId")).asString().isNotBlank();
                assertThat(parameters).isEqualTo(new JsonObject()
                        .put("subjectType", "User").put("subjectId", user).put("action", "read")
                        .put("resourceType", "Doc").put("resourceId", "doc-1"));
            }
        }
    }

    @Test
    void engineFailuresGiveUnavailableOrEvaluationFailed() throws Exception {
        // PERMIT lets a missing snapshot through, not a missing PDP.
        JsonObject permitting = GatewayRun.configuration().put("noSnapshotPolicy", "PERMIT");
        // Settings without a pdp key register no consumer at StandInPdp.ADDRESS, so the event-bus
        // send finds no handler; the test expects 503 even though noSnapshotPolicy is PERMIT.
        try (GatewayRun run = new GatewayRun(new JsonObject().put("configuration", permitting))) {
            assertFailure(run.get("alice"), 503, "Authorization engine unavailable");
        }
        // The PDP refuses a request without a resource type with code 400.
        JsonObject noResourceType = GatewayRun.configuration().putNull("resourceType");
        // StandInPdp.handle refuses the null resourceType with 400, and the test expects that to
        // surface as 500 with the evaluation-failed message, unlike the missing PDP above.
        try (GatewayRun run = new GatewayRun(GatewayRun.withPdp(noResourceType, dir, 0))) {
            assertFailure(run.get("alice"), 500, "Authorization evaluation failed");
        }
    }

    @Test
    void coldStartFollowsTheNoSnapshotPolicy() throws Exception {
        // A null policy is DENY.
        assertThat(coldStart(null, 60_000, 0)).isEqualTo(503);
        // Each call passes the policy, the delay before StandInPdp loads its snapshot and
        // noSnapshotMaxWaitMs, with retries every 50 ms. With a 60 s delay the PDP answers 503 for
        // the whole request: DENY with no wait gives 503, while PERMIT lets alice through with
        // 200.
        assertThat(coldStart("PERMIT", 60_000, 0)).isEqualTo(200);
        // RETRY_THEN_DENY with the snapshot loaded after 300 ms and up to 10 s of waiting: roughly
        // 300 / 50 = 6 retries reach the loaded snapshot, where p1 permits alice.
        assertThat(coldStart("RETRY_THEN_DENY", 300, 10_000)).isEqualTo(200);
        // Reversed timing: the snapshot would come after 60 s but only 300 ms of waiting is
        // allowed, so the policy gives up and denies with 503.
        assertThat(coldStart("RETRY_THEN_DENY", 60_000, 300)).isEqualTo(503);
    }

    @Test
    void mapsActionAndResourceToEntityIdsOfTheRequestKind() throws Exception {
        JsonObject settings = GatewayRun.withPdp(GatewayRun.configuration(), dir, 0)
                .put("attributes", new JsonObject().put("mcp_resource_type", "tool"))
                .put("entities", new JsonObject()
                        .put("tool", new JsonObject().put("read", "tool-read").put("doc-1", "tool-doc"))
                        .put("prompt", new JsonObject().put("read", "prompt-read")));
        try (GatewayRun run = new GatewayRun(settings)) {
            // Only the sent request matters here, not the decision.
            run.get("alice");
            assertThat(run.sent.get(0).getString("action")).isEqualTo("tool-read");
            assertThat(run.sent.get(0).getString("resourceId")).isEqualTo("tool-doc");
        }
    }

    @Test
    void logsOneDecisionLineWhenEitherFlagIsSet() throws Exception {
        // With logDecisions, alice's request must give exactly one INFO line starting with authz
        // decision. That line names the environment, organization and API taken from the context
        // attributes, and the permit by p1.
        assertThat(decisionLines("logDecisions")).singleElement().asString()
                .contains("env=env-1 org=org-1 apiId=api-1", "decision=PERMIT matchedPolicies=[p1]");
        // auditDecisions alone also gives one line, and with neither flag there is none.
        assertThat(decisionLines("auditDecisions")).hasSize(1);
        assertThat(decisionLines(null)).isEmpty();
    }

    @Test
    void tracesTheEvaluationWithIdsOnlyWhenAsked() throws Exception {
        // Every span run uses mallory, so the decision is an explicit forbid.
        JsonObject configuration = GatewayRun.configuration().put("tracingEnabled", true);
        RecordedSpan span = spans(configuration).get(0);
        assertThat(span.name()).isEqualTo("Authz evaluate");
        // ok means the tracer's end was called, not endOnError: a forbid decision still ends the
        // span normally.
        assertThat(span.ending()).isEqualTo("ok");
        // Subject and resource ids stay out of the span unless tracingRecordIds is set.
        assertThat(span.attributes())
                .containsEntry(EvalSpan.ATTR_SUBJECT_TYPE, "User")
                .containsEntry(EvalSpan.ATTR_ACTION, "read")
                .containsEntry(EvalSpan.ATTR_DECISION, "forbid")
                .containsEntry(EvalSpan.ATTR_DECISION_KIND, "explicit_forbid")
                .doesNotContainKeys(EvalSpan.ATTR_SUBJECT_ID, EvalSpan.ATTR_RESOURCE_ID);

        // copy keeps tracingRecordIds out of configuration, which the next line mutates to turn
        // tracing off; with tracing off the tracer records no span at all.
        assertThat(spans(configuration.copy().put("tracingRecordIds", true)).get(0).attributes())
                .containsEntry(EvalSpan.ATTR_SUBJECT_ID, "mallory")
                .containsEntry(EvalSpan.ATTR_RESOURCE_ID, "doc-1");
        assertThat(spans(configuration.put("tracingEnabled", false))).isEmpty();
    }

    /** Asserts the interruption's status, message and key, and returns its parameters. */
    private static JsonObject assertFailure(HttpResponse<String> response, int status, String message) {
        assertThat(response.statusCode()).isEqualTo(status);
        // The body is the JSON that StandInGateway.handle writes from the ExecutionFailure, with
        // message, key and parameters.
        JsonObject failure = new JsonObject(response.body());
        assertThat(failure.getString("message")).isEqualTo(message);
        assertThat(failure.getString("key")).isEqualTo("GAPL_AUTHZ");
        return failure.getJsonObject("parameters");
    }

    /**
     * Returns the status of one alice request under the given no-snapshot settings, retrying every
     * 50 ms; a null policy is put as JSON null and so binds as null.
     */
    private int coldStart(String policy, long snapshotDelayMs, long maxWaitMs) throws Exception {
        JsonObject configuration = GatewayRun.configuration()
                .put("noSnapshotPolicy", policy)
                .put("noSnapshotMaxWaitMs", maxWaitMs)
                .put("noSnapshotRetryDelayMs", 50);
        try (GatewayRun run = new GatewayRun(GatewayRun.withPdp(configuration, dir, snapshotDelayMs))) {
            return run.get("alice").statusCode();
        }
    }

    /**
     * Collects the INFO messages starting with authz decision that the policy's logger emits
     * during one alice request, with flag set to true when it is not null.
     */
    private List<String> decisionLines(String flag) throws Exception {
        JsonObject configuration = GatewayRun.configuration();
        if (flag != null) {
            configuration.put(flag, true);
        }
        JsonObject settings = GatewayRun.withPdp(configuration, dir, 0).put("attributes", new JsonObject()
                .put("gravitee.attribute.environment", "env-1")
                .put("gravitee.attribute.organization", "org-1")
                .put("gravitee.attribute.api", "api-1"));
        // The cast only works with logback as the SLF4J binding; the ListAppender keeps every
        // event in memory.
        Logger logger = (Logger) LoggerFactory.getLogger(GaplAuthzPolicy.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try (GatewayRun run = new GatewayRun(settings)) {
            run.get("alice");
        } finally {
            // Detached in finally so that a failing run does not leave the appender on the logger
            // for later calls.
            logger.detachAppender(appender);
        }
        // Filtering on level and prefix keeps out the policy's other log lines.
        return appender.list.stream()
                .filter(event -> event.getLevel() == Level.INFO)
                .map(ILoggingEvent::getFormattedMessage)
                .filter(message -> message.startsWith("authz decision"))
                .toList();
    }

    /**
     * Runs one mallory request and returns what the gateway's tracer recorded; the list is still
     * readable after close because the tracer object holds it.
     */
    private List<RecordedSpan> spans(JsonObject configuration) throws Exception {
        try (GatewayRun run = new GatewayRun(GatewayRun.withPdp(configuration, dir, 0))) {
            run.get("mallory");
            return run.gateway().tracer().spans();
        }
    }
}
