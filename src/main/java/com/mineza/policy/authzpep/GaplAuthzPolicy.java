/*
 * Runs on each gateway request to authorize it against a policy decision point (PDP) reached over
 * the Vert.x event bus. onRequest resolves the subject, action, resource, their property maps and
 * the context from configured literals or EL expressions, then enforce remaps IDs, builds
 * EvalParams and a wire request, and evaluateAndHandle sends it with an optional cold-start retry.
 * A reply goes to handleReply, which lets only a PERMIT decision through and interrupts otherwise.
 * Errors go to handleEvalError, which passes interruptions on, may permit when no snapshot is
 * loaded, and sends the rest to handleFailure. The configuration is the only field; per-request
 * values live in the reactive chain.
 */
package com.mineza.policy.authzpep;

import io.gravitee.el.exceptions.ExpressionEvaluationException;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.policy.Policy;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Builder;

import org.slf4j.Logger;

/**
 * Holds no per-request state in fields; everything a request needs is captured in the chain that
 * onRequest builds.
 */
public class GaplAuthzPolicy implements Policy {

    private static final Logger log = NodeLoggerFactory.getLogger(GaplAuthzPolicy.class);

    /**
     * id() returns this; FAILURE_KEY tags every ExecutionFailure this policy raises, so error
     * templates can match on it.
     */
    private static final String POLICY_ID = "gapl-authz";
    private static final String FAILURE_KEY = "GAPL_AUTHZ";
    /**
     * Only this exact decision string lets a request through; NOT_APPLICABLE, DENY or any unknown
     * value is treated as a deny.
     */
    private static final String DECISION_PERMIT = "PERMIT";
    /**
     * Request attribute whose value is passed to the entity resolver as the kind when remapping
     * action and resource IDs in enforce.
     */
    private static final String MCP_RESOURCE_TYPE_ATTRIBUTE = "mcp_resource_type";

    private final GaplAuthzPolicyConfiguration configuration;

    public GaplAuthzPolicy(GaplAuthzPolicyConfiguration configuration) {
        // A null configuration is replaced by a default one, so later getter calls never
        // dereference null.
        this.configuration = configuration == null ? new GaplAuthzPolicyConfiguration() : configuration;
    }

    @Override
    public String id() {
        return POLICY_ID;
    }

    @Override
    public Completable onRequest(HttpExecutionContext ctx) {
        // Deferring creates a fresh builder for each subscription; without it one builder would be
        // shared and overwritten across requests.
        return Completable.defer(() -> {
            // Evaluate subject, action, resource, the three property maps and the context
            // in order, then enforce with the collected values.
            EvaluatedExpressions.EvaluatedExpressionsBuilder evaluated = EvaluatedExpressions.builder();
            // concatArray subscribes to one evaluation after the previous completes, so the
            // builder is written in a fixed order without concurrent writes. The trailing defer
            // builds the record only after all seven have completed. A non-expression error in any
            // step ends the chain before enforce runs.
            return Completable.concatArray(
                    evaluate(ctx, configuration.getSubjectExpr())
                            .doOnSuccess(evaluated::subjectId)
                            .ignoreElement(),
                    evaluate(ctx, configuration.getActionExpr())
                            .doOnSuccess(evaluated::action)
                            .ignoreElement(),
                    evaluate(ctx, configuration.getResourceExpr())
                            .doOnSuccess(evaluated::resourceId)
                            .ignoreElement(),
                    evaluatePropertyMap(ctx, configuration.getSubjectPropertiesExpr())
                            .doOnSuccess(evaluated::subjectProperties)
                            .ignoreElement(),
                    evaluatePropertyMap(ctx, configuration.getActionPropertiesExpr())
                            .doOnSuccess(evaluated::actionProperties)
                            .ignoreElement(),
                    evaluatePropertyMap(ctx, configuration.getResourcePropertiesExpr())
                            .doOnSuccess(evaluated::resourceProperties)
                            .ignoreElement(),
                    evaluatePropertyMap(ctx, configuration.getContextExpr())
                            .doOnSuccess(evaluated::contextExpressions)
                            .ignoreElement())
                    .andThen(Completable.defer(() -> enforce(ctx, evaluated.build())));
        });
    }

    private Completable enforce(HttpExecutionContext ctx, EvaluatedExpressions evaluated) {
        // The request ID is carried through the context map, audit lines, span and failure
        // parameters for correlation.
        String requestId = ctx.request().id();
        String action = evaluated.action();
        String resourceId = evaluated.resourceId();

        // When an entity resolver is available, remap action and resource IDs
        // according to the MCP resource type attribute.
        EntityResolver entityResolver = ctx.entityResolver();
        // Without a resolver the evaluated action and resource ID are sent unchanged. With one,
        // both are replaced by what resolve returns for the attribute's kind.
        if (entityResolver != null) {
            String resourceKind = ctx.getAttribute(MCP_RESOURCE_TYPE_ATTRIBUTE);
            action = entityResolver.resolve(resourceKind, action);
            resourceId = entityResolver.resolve(resourceKind, resourceId);
        }

        // Subject and resource types come straight from configuration, not from expressions, while
        // IDs and property maps come from the evaluated values.
        EvalParams params = new EvalParams(
                requestId,
                configuration.getSubjectType(),
                evaluated.subjectId(),
                evaluated.subjectProperties(),
                action,
                evaluated.actionProperties(),
                configuration.getResourceType(),
                resourceId,
                evaluated.resourceProperties(),
                mergeContext(requestId, evaluated.contextExpressions()));

        // The same EvalParams feed both the wire request and the span and audit data, so logged
        // values match what was sent.
        return evaluateAndHandle(ctx, params, EvalWireBuilder.buildV2(params));
    }

    private static Map<String, Object> mergeContext(String requestId, Map<String, Object> contextExpressions) {
        Map<String, Object> merged = new HashMap<>();
        merged.put("requestId", requestId);
        merged.putAll(contextExpressions);
        return merged;
    }

    private Completable evaluateAndHandle(HttpExecutionContext ctx, EvalParams params, JsonObject request) {
        Vertx vertx = ctx.getComponent(Vertx.class);
        // When the PDP does not answer within evalTimeoutMs, the request fails with a
        // ReplyException of type TIMEOUT, which mapFailureToStatus turns into 503.
        DeliveryOptions opts = new DeliveryOptions().setSendTimeout(configuration.getEvalTimeoutMs());
        // Defer so the start time and the span are taken at subscription time.
        return Completable.defer(() -> {
            // Taken once and reused for every retry, so the no-snapshot wait limit counts from the
            // first send, not from each attempt.
            long startMs = System.currentTimeMillis();
            EvalSpan span = EvalSpan.start(
                    ctx,
                    configuration.isTracingEnabled(),
                    configuration.isTracingRecordIds(),
                    params);
            // onErrorResumeNext sits after flatMapCompletable, so it also catches the interruption
            // error raised by a deny in handleReply; handleEvalError must pass that through
            // unchanged.
            return evalWithColdStartRetry(vertx, request, opts, startMs)
                    .flatMapCompletable(reply -> handleReply(ctx, reply, params, span))
                    .onErrorResumeNext(t -> handleEvalError(ctx, params, t, span))
                    // End the span when the evaluation is disposed before it completes.
                    .doOnDispose(span::endCancelled);
        });
    }

    /**
     * Error boundary of the evaluation:
     *  - interruption exceptions are propagated unchanged;
     *  - a missing PDP snapshot with the PERMIT no-snapshot policy lets the request through;
     *  - every other failure goes to {@link #handleFailure}.
     */
    private Completable handleEvalError(HttpExecutionContext ctx, EvalParams params, Throwable t, EvalSpan span) {
        // Without this check a deny raised by interruptWith would be remapped to 500 and audited
        // as ERROR.
        if (isInterruption(t)) {
            return Completable.error(t);
        }
        boolean noSnapshot = isNoSnapshot(t);
        // A missing snapshot under RETRY_THEN_DENY arrives here once retries are exhausted; it is
        // not permitted and handleFailure answers 503.
        boolean shouldPermit =
                noSnapshot && configuration.getNoSnapshotPolicy() == GaplAuthzPolicyConfiguration.NoSnapshotPolicy.PERMIT;
        if (!shouldPermit) {
            span.endOnError(t);
            return handleFailure(ctx, t, params.requestId(), params.subjectId(), params.action(), params.resourceId());
        }
        span.endNoSnapshotPermit();
        ctx.withLogger(log).warn(
                "Authz PDP cold-start: permitting request (no snapshot yet, requestId={})",
                params.requestId());
        // Audited with a distinct decision label and zero duration, since no PDP evaluation took
        // place.
        audit(
                params.requestId(),
                ctx,
                params.subjectType(),
                params.subjectId(),
                params.action(),
                params.resourceType(),
                params.resourceId(),
                "PERMIT_NO_SNAPSHOT",
                List.of(),
                List.of("PDP snapshot not yet loaded; permitted by config"),
                0L);
        return Completable.complete();
    }

    /**
     * Sends the request and, with the RETRY_THEN_DENY no-snapshot policy, retries a
     * {@link io.vertx.core.eventbus.ReplyFailure#RECIPIENT_FAILURE} 503 after a timer delay until
     * {@link GaplAuthzPolicyConfiguration#getNoSnapshotMaxWaitMs()} has elapsed since {@code startMs}.
     * All other failures are returned as errors without retry.
     */
    private Single<Message<JsonObject>> evalWithColdStartRetry(
            Vertx vertx, JsonObject request, DeliveryOptions opts, long startMs) {
        // Only a RECIPIENT_FAILURE carrying the no-snapshot code under RETRY_THEN_DENY is retried;
        // timeouts, missing handlers and other codes fail immediately.
        return sendOnce(vertx, request, opts).onErrorResumeNext(t -> {
            if (!isNoSnapshot(t)
                    || configuration.getNoSnapshotPolicy() != GaplAuthzPolicyConfiguration.NoSnapshotPolicy.RETRY_THEN_DENY) {
                return Single.error(t);
            }
            long elapsed = System.currentTimeMillis() - startMs;
            // Example: max wait 2000 ms, retry delay 500 ms, 1800 ms already elapsed. remaining is
            // 200, so the next try waits min(500, 200) = 200 ms. If that try fails again,
            // remaining is at most 0 and the error is returned.
            long remaining = configuration.getNoSnapshotMaxWaitMs() - elapsed;
            if (remaining <= 0) {
                return Single.error(t);
            }
            long delayMs = Math.min(configuration.getNoSnapshotRetryDelayMs(), remaining);
            // The Vert.x timer callback receives the timer ID, which only signals that the delay
            // is over. The recursive call keeps the original startMs.
            return Single.<Long>create(emitter -> vertx.setTimer(delayMs, emitter::onSuccess))
                    .flatMap(timerId -> evalWithColdStartRetry(vertx, request, opts, startMs));
        });
    }

    private static Single<Message<JsonObject>> sendOnce(Vertx vertx, JsonObject request, DeliveryOptions opts) {
        // Uses event-bus request/reply: delivery failures, timeouts and a handler's fail(...) all
        // surface as a failed future carrying a ReplyException.
        return Single.fromCompletionStage(vertx.eventBus()
                .<JsonObject>request(PdpEventBusAddresses.AUTHZ_PDP_REQUEST, request, opts)
                .toCompletionStage());
    }

    private Completable handleReply(HttpExecutionContext ctx, Message<JsonObject> reply, EvalParams params, EvalSpan span) {
        JsonObject body = reply.body();
        // A missing body or missing decision field defaults to NOT_APPLICABLE, which is not
        // PERMIT, so the request is denied.
        String decision = body == null ? "NOT_APPLICABLE" : body.getString("decision", "NOT_APPLICABLE");
        List<MatchedPolicySummary> matched = AuthZenResponseMapper.parseMatched(body);
        List<String> reasonAnnotations = AuthZenResponseMapper.parseReasonAnnotations(body);
        // The PDP-reported evaluation time in nanoseconds, or 0 when absent; it is passed to the
        // span and the audit line.
        long evaluationDurationNs = body == null ? 0L : body.getLong("evaluationDurationNs", 0L);
        span.endWithDecision(decision, matched, reasonAnnotations, evaluationDurationNs);
        audit(
                params.requestId(),
                ctx,
                params.subjectType(),
                params.subjectId(),
                params.action(),
                params.resourceType(),
                params.resourceId(),
                decision,
                matched,
                reasonAnnotations,
                evaluationDurationNs);
        if (DECISION_PERMIT.equals(decision)) {
            return Completable.complete();
        }
        // The deny status and message come from configuration, unlike evaluation failures, which
        // use fixed 503 or 500 messages.
        return ctx.interruptWith(new ExecutionFailure(configuration.getDenyStatus())
                .key(FAILURE_KEY)
                .message(configuration.getDenyMessage())
                .parameters(failureParameters(
                        params.requestId(), params.subjectId(), params.action(), params.resourceId())));
    }

    private Completable handleFailure(
            HttpExecutionContext ctx, Throwable t, String requestId, String subjectId, String action, String resourceId) {
        // 503 covers missing handlers, timeouts and the no-snapshot failure code; every other
        // failure becomes 500.
        int status = mapFailureToStatus(t);
        // Unavailability (503) is logged at WARN without a stack trace; other
        // failures keep the full ERROR trace.
        if (status == 503) {
            ctx.withLogger(log).warn("Authz PDP unavailable (requestId={}): {} [{}: {}]",
                    requestId, describeUnavailable(t), t.getClass().getSimpleName(), t.getMessage());
        } else {
            ctx.withLogger(log).error("Authz PDP eval failed (requestId={})", requestId, t);
        }
        // Types are read from configuration here because only the IDs are passed in. The reason is
        // the exception's simple class name and message, with an empty message when it is null.
        audit(
                requestId,
                ctx,
                configuration.getSubjectType(),
                subjectId,
                action,
                configuration.getResourceType(),
                resourceId,
                "ERROR",
                List.of(),
                List.of(t.getClass().getSimpleName() + ":" + (t.getMessage() == null ? "" : t.getMessage())),
                0L);
        return ctx.interruptWith(new ExecutionFailure(status)
                .key(FAILURE_KEY)
                .message(status == 503 ? "Authorization engine unavailable" : "Authorization evaluation failed")
                .parameters(failureParameters(requestId, subjectId, action, resourceId)));
    }

    /**
     * Map.of throws NullPointerException on a null value, so all four IDs must be non-null; only
     * the two configured types are defaulted to an empty string.
     */
    private Map<String, Object> failureParameters(String requestId, String subjectId, String action, String resourceId) {
        return Map.of(
                "requestId", requestId,
                "subjectType", Objects.requireNonNullElse(configuration.getSubjectType(), ""),
                "subjectId", subjectId,
                "action", action,
                "resourceType", Objects.requireNonNullElse(configuration.getResourceType(), ""),
                "resourceId", resourceId);
    }

    /**
     * Detects interruption exceptions (such as those raised by {@code ctx.interruptWith(...)})
     * anywhere in the cause chain by class name, so they can be propagated untouched.
     */
    private static boolean isInterruption(Throwable t) {
        // Walks the cause chain and matches by class-name substring, so a wrapped interruption is
        // still recognised.
        for (Throwable cursor = t; cursor != null; cursor = cursor.getCause()) {
            String name = cursor.getClass().getName();
            if (name.contains("InterruptionFailureException") || name.contains("InterruptionException")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the retry gate ({@link #evalWithColdStartRetry}) and the
     * permit-during-cold-start gate ({@link #handleEvalError}).
     */
    private static boolean isNoSnapshot(Throwable t) {
        // The no-snapshot signal is a RECIPIENT_FAILURE whose failure code equals
        // FAILURE_NO_SNAPSHOT; any other exception type is not a no-snapshot case.
        if (t instanceof ReplyException re) {
            return re.failureType() == ReplyFailure.RECIPIENT_FAILURE
                    && re.failureCode() == PdpEventBusAddresses.FAILURE_NO_SNAPSHOT;
        }
        return false;
    }

    private String describeUnavailable(Throwable t) {
        if (t instanceof ReplyException re) {
            // Builds the human-readable cause for the WARN line in handleFailure, distinguishing a
            // missing handler, a timeout and a missing policy snapshot.
            return switch (re.failureType()) {
                case NO_HANDLERS ->
                    "no PDP handler registered at '" + PdpEventBusAddresses.AUTHZ_PDP_REQUEST + "'"
                            + " — the authz engine is not deployed on this gateway";
                case TIMEOUT ->
                    "PDP did not reply within " + configuration.getEvalTimeoutMs() + "ms";
                case RECIPIENT_FAILURE -> {
                    if (re.failureCode() == PdpEventBusAddresses.FAILURE_NO_SNAPSHOT) {
                        yield "PDP has no policy snapshot — either still in cold start, or the gateway is "
                                + "not syncing authz policies (verify 'gamma.enabled=true' on the gateway "
                                + "and that authz policies are published)";
                    }
                    yield "PDP rejected the request";
                }
                default -> "unexpected PDP failure";
            };
        }
        return "unexpected PDP failure";
    }

    /**
     * Example: RECIPIENT_FAILURE with the no-snapshot code gives 503, while RECIPIENT_FAILURE with
     * any other code gives 500.
     */
    private static int mapFailureToStatus(Throwable t) {
        if (t instanceof ReplyException re) {
            return switch (re.failureType()) {
                // No PDP handler deployed, or no reply in time: service unavailable.
                case NO_HANDLERS -> 503;
                case TIMEOUT -> 503;
                case RECIPIENT_FAILURE -> {
                    // The PDP signals a missing policy snapshot with failureCode=503.
                    if (re.failureCode() == PdpEventBusAddresses.FAILURE_NO_SNAPSHOT) yield 503;
                    yield 500;
                }
                default -> 500;
            };
        }
        // Any other exception is treated as an internal error.
        return 500;
    }

    /**
     * An expression is treated as EL only when it starts with "{#" and ends with "}". For example,
     * "{#request.id}" is evaluated, while "read" or "#foo" is used as a literal.
     */
    private static boolean isEl(String expr) {
        return expr.startsWith("{#") && expr.endsWith("}");
    }

    private static boolean isExpressionFailure(Throwable t) {
        // IllegalArgumentException is counted as an expression failure along with
        // ExpressionEvaluationException, so both fall back instead of failing the request.
        return t instanceof ExpressionEvaluationException || t instanceof IllegalArgumentException;
    }

    /**
     * Null or empty gives "", and a literal is returned as-is. EL that yields nothing gives "". An
     * expression failure is logged at WARN and also gives "", so the PDP then sees an empty ID.
     * Other errors propagate and stop onRequest.
     */
    private static Single<String> evaluate(HttpExecutionContext ctx, String expr) {
        if (expr == null || expr.isEmpty()) {
            return Single.just("");
        }
        if (!isEl(expr)) {
            return Single.just(expr);
        }
        return Maybe.<String>defer(() -> ctx.getTemplateEngine().eval(expr, String.class))
                .defaultIfEmpty("")
                .onErrorResumeNext(e -> {
                    if (!isExpressionFailure(e)) return Single.error(e);
                    ctx.withLogger(log).warn("Failed to evaluate EL '{}': {}", expr, e.getMessage());
                    return Single.just("");
                });
    }

    /**
     * Entries with blank expressions are dropped before evaluation. concatMapMaybe evaluates the
     * rest one at a time in map order and skips any that produce nothing. For example,
     * {"tier":"gold","x":" "} yields {"tier":"gold"}.
     */
    private static Single<Map<String, Object>> evaluatePropertyMap(HttpExecutionContext ctx, Map<String, String> exprMap) {
        if (exprMap == null || exprMap.isEmpty()) {
            return Single.just(Map.of());
        }
        return Flowable.fromIterable(exprMap.entrySet())
                .filter(e -> e.getValue() != null && !e.getValue().isBlank())
                .concatMapMaybe(e -> evaluateProperty(ctx, e.getKey(), e.getValue()).map(value -> Map.entry(e.getKey(), value)))
                .collect(() -> new HashMap<>(exprMap.size()), (result, entry) -> result.put(entry.getKey(), entry.getValue()));
    }

    /**
     * Evaluated as Object, so non-string EL results keep their type. On an expression failure the
     * property is left out and logged at DEBUG, unlike evaluate, which substitutes "".
     */
    private static Maybe<Object> evaluateProperty(HttpExecutionContext ctx, String propertyName, String expr) {
        if (!isEl(expr)) {
            return Maybe.just(expr);
        }
        return Maybe.<Object>defer(() -> ctx.getTemplateEngine().eval(expr, Object.class))
                .onErrorResumeNext(ex -> {
                    if (!isExpressionFailure(ex)) return Maybe.error(ex);
                    ctx.withLogger(log).debug(
                            "Skipping property '{}' — EL evaluation failed: {}", propertyName, ex.getMessage());
                    return Maybe.empty();
                });
    }

    private void audit(
            String requestId,
            HttpExecutionContext ctx,
            String subjectType,
            String subjectId,
            String action,
            String resourceType,
            String resourceId,
            String decision,
            List<MatchedPolicySummary> matched,
            List<String> reasonAnnotations,
            long evaluationDurationNs) {
        // Returns before building strings when decision logging is off in configuration or INFO is
        // disabled for this logger.
        if (!configuration.isDecisionLoggingEnabled() || !log.isInfoEnabled()) return;

        // Matched policy IDs are joined with commas and reason annotations with "|", for example
        // ids p1,p2 and reasons "a|b".
        String matchedIds = matched.stream().map(MatchedPolicySummary::policyId).collect(Collectors.joining(","));
        String reasons = reasonAnnotations.isEmpty() ? "" : String.join("|", reasonAnnotations);
        // These gateway attributes may be absent; stringAttr turns null into an empty string.
        String envId = stringAttr(ctx, "gravitee.attribute.environment");
        String orgId = stringAttr(ctx, "gravitee.attribute.organization");
        String apiId = stringAttr(ctx, "gravitee.attribute.api");

        ctx.withLogger(log).info(
                "authz decision"
                        + " requestId={} env={} org={} apiId={}"
                        + " subject={}::\"{}\" action={} resource={}::\"{}\""
                        + " decision={} matchedPolicies=[{}] reason=\"{}\" durationNs={}",
                requestId,
                envId,
                orgId,
                apiId,
                subjectType,
                subjectId,
                action,
                resourceType,
                resourceId,
                decision,
                matchedIds,
                reasons,
                evaluationDurationNs);
    }

    /**
     * Any RuntimeException from reading the attribute yields "", so building an audit line cannot
     * fail the request.
     */
    private static String stringAttr(HttpExecutionContext ctx, String name) {
        try {
            Object value = ctx.getAttribute(name);
            return value == null ? "" : value.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Filled field by field in onRequest as each evaluation succeeds, then built once all seven
     * are done; a field never set stays null.
     */
    @Builder
    record EvaluatedExpressions(
            String subjectId,
            String action,
            String resourceId,
            Map<String, Object> subjectProperties,
            Map<String, Object> actionProperties,
            Map<String, Object> resourceProperties,
            Map<String, Object> contextExpressions) {}

    /**
     * The complete evaluation input, passed to buildV2 and EvalSpan and carried into the reply and
     * error handlers.
     */
    record EvalParams(
            String requestId,
            String subjectType,
            String subjectId,
            Map<String, Object> subjectProperties,
            String action,
            Map<String, Object> actionProperties,
            String resourceType,
            String resourceId,
            Map<String, Object> resourceProperties,
            Map<String, Object> context) {}

    /**
     * Of its fields, only policyId is used in this class, to list matched policies in the audit
     * line.
     */
    record MatchedPolicySummary(String policyId, String policyName, String effect) {}
}
