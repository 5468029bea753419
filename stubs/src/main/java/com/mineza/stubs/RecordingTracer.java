/*
 * Stand-in for the gateway's OpenTelemetry tracer: records each span's name, attributes and how it
 * ended, and logs it when it ends.
 */
package com.mineza.stubs;

import io.gravitee.common.component.Lifecycle;
import io.gravitee.node.api.opentelemetry.Span;
import io.gravitee.node.api.opentelemetry.Tracer;
import io.gravitee.node.api.opentelemetry.internal.InternalRequest;
import io.vertx.core.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecordingTracer implements Tracer {

    private static final Logger log = LoggerFactory.getLogger(RecordingTracer.class);

    private final List<RecordedSpan> spans = new CopyOnWriteArrayList<>();

    /** Every span started so far, in start order. */
    public List<RecordedSpan> spans() {
        return spans;
    }

    @Override
    public <R> Span startRootSpanFrom(Context context, R request) {
        return startSpanFrom(context, request);
    }

    @Override
    public <R> Span startSpanFrom(Context context, R request) {
        // The policy starts its spans from an InternalRequest.
        InternalRequest internal = (InternalRequest) request;
        RecordedSpan span = new RecordedSpan(internal.name(), internal.attributes());
        spans.add(span);
        return span;
    }

    @Override
    public <R> Span startSpanWithParentFrom(Context context, Span parent, R request) {
        return startSpanFrom(context, request);
    }

    @Override
    public void end(Context context, Span span) {
        ((RecordedSpan) span).end("ok");
    }

    @Override
    public void endOnError(Context context, Span span, Throwable error) {
        ((RecordedSpan) span).end("error: " + error);
    }

    @Override
    public void endOnError(Context context, Span span, String message) {
        ((RecordedSpan) span).end("error: " + message);
    }

    @Override
    public <R> void endWithResponse(Context context, Span span, R response) {
        end(context, span);
    }

    @Override
    public <R> void endWithResponseAndError(Context context, Span span, R response, Throwable error) {
        endOnError(context, span, error);
    }

    @Override
    public <R> void endWithResponseAndError(Context context, Span span, R response, String message) {
        endOnError(context, span, message);
    }

    /**
     * Both overloads do nothing here, whereas an OpenTelemetry tracer writes the span's trace
     * context into the carrier so that it travels with outgoing calls.
     */
    @Override
    public void injectSpanContext(Context context, BiConsumer<String, String> carrier) {}

    @Override
    public void injectSpanContext(Context context, Span span, BiConsumer<String, String> carrier) {}

    @Override
    public Lifecycle.State lifecycleState() {
        return Lifecycle.State.STARTED;
    }

    @Override
    public Tracer start() {
        return this;
    }

    @Override
    public Tracer stop() {
        return this;
    }

    /** A span's name, its attributes and, once it has ended, how: "ok" or "error: ...". */
    public static final class RecordedSpan implements Span {

        private final String name;
        private final Map<String, Object> attributes = new ConcurrentHashMap<>();
        private volatile String ending;

        RecordedSpan(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes.putAll(attributes);
        }

        public String name() {
            return name;
        }

        public Map<String, Object> attributes() {
            return attributes;
        }

        /** Null while the span is open. */
        public String ending() {
            return ending;
        }

        void end(String how) {
            ending = how;
            log.info("span \"{}\" ended {} {}", name, how, attributes);
        }

        @Override
        public boolean isRoot() {
            return false;
        }

        @Override
        public <T> Span withAttribute(String key, T value) {
            attributes.put(key, value);
            return this;
        }

        @Override
        public Span inError() {
            return this;
        }

        @Override
        public Span addEvent(String event, Map<String, Object> attributes) {
            return this;
        }
    }
}
