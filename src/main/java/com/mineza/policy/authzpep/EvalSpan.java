package com.mineza.policy.authzpep;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;
import io.vertx.core.eventbus.ReplyException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * OpenTelemetry span instrumentation for an authorization evaluation.
 *
 * <p>This class is <em>side-channel</em> by design: tracer failures must not influence policy behaviour. Every method catches its own
 * runtime exceptions and ignores them. The noop instance ({@link #NOOP}) is returned when tracing is disabled, no tracer is available or
 * the span cannot be started.
 *
 * <p><b>One-shot discipline:</b> the {@link #ended} guard ensures that whichever terminal method fires first ends the span and that
 * subsequent terminal calls are no-ops.
 */
final class EvalSpan {

    static final String SPAN_NAME = "Authz evaluate";
    static final String ATTR_SUBJECT_TYPE = "gravitee.authz.subject.type";
    static final String ATTR_SUBJECT_ID = "gravitee.authz.subject.id";
    static final String ATTR_ACTION = "gravitee.authz.action";
    static final String ATTR_RESOURCE_TYPE = "gravitee.authz.resource.type";
    static final String ATTR_RESOURCE_ID = "gravitee.authz.resource.id";
    static final String ATTR_DECISION = "gravitee.authz.decision";
    static final String ATTR_DECISION_KIND = "gravitee.authz.decision.kind";
    static final String ATTR_MATCHED_POLICIES = "gravitee.authz.matched_policies";
    static final String ATTR_REASON = "gravitee.authz.reason";
    static final String ATTR_EVAL_DURATION_NS = "gravitee.authz.eval.duration_ns";
    static final String ATTR_FAILURE = "gravitee.authz.failure";

    /** Values of the decision.kind attribute. */
    static final String DECISION_KIND_EXPLICIT_FORBID = "explicit_forbid";

    static final String DECISION_KIND_DEFAULT_DENY = "default_deny";

    /**
     * NOOP has a null span and tracer. skipEnd returns true for it, so no terminal method ever
     * dereferences them.
     */
    private static final EvalSpan NOOP = new EvalSpan(null, null);

    private final Tracer tracer;
    private final Span span;
    private final AtomicBoolean ended = new AtomicBoolean();

    private EvalSpan(Tracer tracer, Span span) {
        this.tracer = tracer;
        this.span = span;
    }

    /**
     * Factory: returns a span when the tracer is active, otherwise {@link #NOOP}.
     *
     * <p>Subject type, action and resource type are stamped at span start; subject id and resource id are added only when
     * {@code recordIds} is set. Blank values are skipped.
     */
    static EvalSpan start(
            HttpExecutionContext ctx, boolean enabled, boolean recordIds, GaplAuthzPolicy.EvalParams params) {
        // Checked before touching the context, so disabled tracing never calls getTracer.
        if (!enabled) {
            return NOOP;
        }
        try {
            Tracer t = ctx.getTracer();
            if (t == null) {
                return NOOP;
            }
            Map<String, String> attrs = new HashMap<>();
            putIfNotBlank(attrs, ATTR_SUBJECT_TYPE, params.subjectType());
            putIfNotBlank(attrs, ATTR_ACTION, params.action());
            putIfNotBlank(attrs, ATTR_RESOURCE_TYPE, params.resourceType());
            // Ids are stamped only on request. Type, action and resource type are always eligible.
            if (recordIds) {
                putIfNotBlank(attrs, ATTR_SUBJECT_ID, params.subjectId());
                putIfNotBlank(attrs, ATTR_RESOURCE_ID, params.resourceId());
            }
            Span s = t.startSpanFrom(
                    InternalRequest.builder().name(SPAN_NAME).attributes(attrs).build());
            // A tracer that declines to start a span degrades to NOOP rather than storing a null
            // span.
            if (s == null) {
                return NOOP;
            }
            return new EvalSpan(t, s);
        } catch (RuntimeException e) {
            // Side-channel: tracer wiring MUST NOT influence policy behaviour.
            return NOOP;
        }
    }

    /**
     * Success-path teardown — decision + decision.kind + matched + reason + duration attributes.
     */
    void endWithDecision(
            String decision,
            List<GaplAuthzPolicy.MatchedPolicySummary> matched,
            List<String> reasonAnnotations,
            long durationNs) {
        if (skipEnd()) {
            return;
        }
        try {
            // Decisions are lower-cased for the attribute, for example "NOT_APPLICABLE" becomes
            // "not_applicable" with kind "default_deny".
            span.withAttribute(ATTR_DECISION, decision.toLowerCase(Locale.ROOT));
            String kind = decisionKind(decision);
            if (kind != null) {
                span.withAttribute(ATTR_DECISION_KIND, kind);
            }
            // Only policy ids are recorded, comma-joined: ids "p1" and "p2" give "p1,p2".
            if (!matched.isEmpty()) {
                span.withAttribute(
                        ATTR_MATCHED_POLICIES,
                        matched.stream()
                                .map(GaplAuthzPolicy.MatchedPolicySummary::policyId)
                                .collect(Collectors.joining(",")));
            }
            if (!reasonAnnotations.isEmpty()) {
                // Reasons are joined with "|", so "a" and "b" give "a|b".
                span.withAttribute(ATTR_REASON, String.join("|", reasonAnnotations));
            }
            // Duration is always written on this path, even when the matched and reason lists are
            // empty.
            span.withAttribute(ATTR_EVAL_DURATION_NS, durationNs);
            tracer.end(span);
        } catch (RuntimeException e) {
            // ignore
        }
    }

    /**
     * Ends the span for a permit given without a snapshot; the span is ended normally, not as an error.
     */
    void endNoSnapshotPermit() {
        if (skipEnd()) {
            return;
        }
        try {
            // The failure attribute is set, but the span ends normally, not on error.
            span.withAttribute(ATTR_DECISION, "permit_no_snapshot")
                    .withAttribute(ATTR_FAILURE, "no_snapshot");
            tracer.end(span);
        } catch (RuntimeException e) {
            // ignore
        }
    }

    /**
     * Error-path terminal — classifies the Throwable into the {@code failure=...} vocabulary and ends the span on error.
     */
    void endOnError(Throwable t) {
        if (skipEnd()) {
            return;
        }
        try {
            span.withAttribute(ATTR_FAILURE, failureKind(t));
            tracer.endOnError(span, t);
        } catch (RuntimeException e) {
            // ignore
        }
    }

    /**
     * Cancellation terminal — ends the span on error with the message {@code "cancelled"}.
     */
    void endCancelled() {
        if (skipEnd()) {
            return;
        }
        try {
            // No failure attribute is written on cancellation; only the error message marks it.
            tracer.endOnError(span, "cancelled");
        } catch (RuntimeException e) {
            // ignore
        }
    }

    private boolean skipEnd() {
        // compareAndSet lets exactly one terminal call proceed, even when several race from
        // different threads.
        return span == null || !ended.compareAndSet(false, true);
    }

    private static String decisionKind(String decision) {
        // Only FORBID and NOT_APPLICABLE get a kind. Every other decision leaves the kind
        // attribute unset.
        return switch (decision) {
            case "FORBID" -> DECISION_KIND_EXPLICIT_FORBID;
            case "NOT_APPLICABLE" -> DECISION_KIND_DEFAULT_DENY;
            default -> null;
        };
    }

    /**
     * Map a Throwable into the {@code failure=...} vocabulary.
     *
     * <ul>
     *   <li>{@code ReplyException} with {@code NO_HANDLERS} / {@code TIMEOUT} → {@code no_handlers} / {@code timeout}.</li>
     *   <li>{@code RECIPIENT_FAILURE} with code 400 / 500 / 503 → {@code bad_request} / {@code engine_error} / {@code no_snapshot};
     *       any other code → {@code pdp_failure}.</li>
     *   <li>Any other non-{@code ReplyException} → {@code internal_error}.</li>
     * </ul>
     */
    static String failureKind(Throwable t) {
        if (t instanceof ReplyException re) {
            // Reply failure types other than the three listed fall to "pdp_failure".
            return switch (re.failureType()) {
                case NO_HANDLERS -> "no_handlers";
                case TIMEOUT -> "timeout";
                case RECIPIENT_FAILURE -> switch (re.failureCode()) {
                    case PdpEventBusAddresses.FAILURE_BAD_REQUEST -> "bad_request";
                    // 503 maps to "no_snapshot", the same vocabulary endNoSnapshotPermit writes.
                    case PdpEventBusAddresses.FAILURE_NO_SNAPSHOT -> "no_snapshot";
                    case PdpEventBusAddresses.FAILURE_ENGINE_ERROR -> "engine_error";
                    default -> "pdp_failure";
                };
                default -> "pdp_failure";
            };
        }
        // This also covers a null Throwable, since instanceof is false for null.
        return "internal_error";
    }

    private static void putIfNotBlank(Map<String, String> attrs, String key, String value) {
        if (value != null && !value.isBlank()) {
            attrs.put(key, value);
        }
    }
}
