/*
 * Stand-in for the gateway host: loads the policy as a gateway does and runs its onRequest for each HTTP
 * request, with an execution context that answers the members the policy calls and nothing more.
 */
package com.mineza.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.EntityResolver;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.context.HttpRequest;
import io.gravitee.gateway.reactive.api.policy.Policy;
import io.gravitee.gateway.reactive.api.tracing.Tracer;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes one settings file (JSON): {@code port} (on 127.0.0.1), {@code configuration} (the policy's JSON
 * configuration), {@code attributes} (set on every request's context), {@code entities}
 * ({@code {kind: {name: id}}}, the context's entity resolver; without it there is none) and {@code pdp}
 * ({@code {snapshot: file, snapshotDelayMs}}; without it no PDP is registered).
 */
public final class StandInGateway {

    private static final Logger log = LoggerFactory.getLogger(StandInGateway.class);

    private final Vertx vertx;
    private final Policy policy;
    private final Map<String, Object> attributes;
    private final EntityResolver entityResolver;
    private final RecordingTracer tracer = new RecordingTracer();
    private HttpServer server;

    private StandInGateway(Vertx vertx, Policy policy, JsonObject settings) {
        this.vertx = vertx;
        this.policy = policy;
        this.attributes = settings.getJsonObject("attributes", new JsonObject()).getMap();
        JsonObject entities = settings.getJsonObject("entities");
        this.entityResolver = entities == null ? null : (kind, name) -> kind == null
                ? name
                : entities.getJsonObject(kind, new JsonObject()).getString(name, name);
    }

    public static void main(String[] args) throws Exception {
        StandInGateway gateway = start(new JsonObject(Files.readString(Path.of(args[0]))));
        log.info("Stand-in gateway listening on http://127.0.0.1:{}", gateway.port());
    }

    public static StandInGateway start(JsonObject settings) throws Exception {
        Policy policy = loadPolicy(settings.getJsonObject("configuration"));
        Vertx vertx = Vertx.vertx();
        JsonObject pdp = settings.getJsonObject("pdp");
        if (pdp != null) {
            JsonArray snapshot = new JsonArray(Files.readString(Path.of(pdp.getString("snapshot"))));
            StandInPdp standInPdp = StandInPdp.register(vertx);
            long delayMs = pdp.getLong("snapshotDelayMs", 0L);
            if (delayMs > 0) {
                vertx.setTimer(delayMs, id -> standInPdp.load(snapshot));
            } else {
                standInPdp.load(snapshot);
            }
        }
        StandInGateway gateway = new StandInGateway(vertx, policy, settings);
        gateway.server = vertx.createHttpServer()
                .requestHandler(gateway::handle)
                .listen(settings.getInteger("port", 0), "127.0.0.1")
                .toCompletionStage()
                .toCompletableFuture()
                .get();
        return gateway;
    }

    /**
     * As a gateway loads a policy plug-in: {@code plugin.properties} names the class, whose constructor
     * takes the configuration bound with Jackson.
     */
    static Policy loadPolicy(JsonObject configuration) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Properties descriptor = new Properties();
        try (InputStream in = loader.getResourceAsStream("plugin.properties")) {
            if (in == null) {
                throw new IllegalStateException("no plugin.properties on the classpath");
            }
            descriptor.load(in);
        }
        Class<?> policyClass = loader.loadClass(descriptor.getProperty("class"));
        Constructor<?> constructor = policyClass.getConstructors()[0];
        Object bound = configuration == null
                ? null
                : new ObjectMapper().readValue(configuration.encode(), constructor.getParameterTypes()[0]);
        return (Policy) constructor.newInstance(bound);
    }

    public int port() {
        return server.actualPort();
    }

    public Vertx vertx() {
        return vertx;
    }

    public RecordingTracer tracer() {
        return tracer;
    }

    public void close() {
        vertx.close();
    }

    private void handle(HttpServerRequest req) {
        // On completion the stub answers 200 with OK itself, whereas a real gateway goes on to
        // call the API's backend after the request policies.
        policy.onRequest(context(req)).subscribe(
                () -> req.response().end("OK\n"),
                error -> {
                    if (error instanceof InterruptionFailureException interruption) {
                        ExecutionFailure failure = interruption.failure();
                        req.response()
                                .setStatusCode(failure.statusCode())
                                .putHeader("Content-Type", "application/json")
                                .end(new JsonObject()
                                        .put("message", failure.message())
                                        .put("key", failure.key())
                                        .put("parameters", failure.parameters())
                                        .encode());
                    } else {
                        log.error("Policy failed", error);
                        req.response().setStatusCode(500).end("Internal error\n");
                    }
                });
    }

    private HttpExecutionContext context(HttpServerRequest req) {
        String id = UUID.randomUUID().toString();
        // This request answers only id and throws for every other member, such as headers(),
        // method() or path(), which the real HttpRequest provides; the policy reaches those values
        // only through the template engine's request variable.
        HttpRequest request = (HttpRequest) Proxy.newProxyInstance(
                HttpRequest.class.getClassLoader(), new Class<?>[] {HttpRequest.class}, (proxy, method, args) -> {
                    if (method.getName().equals("id")) {
                        return id;
                    }
                    throw new UnsupportedOperationException("request." + method.getName());
                });
        TemplateEngine templateEngine = TemplateEngine.templateEngine();
        templateEngine.getTemplateContext().setVariable("request", Map.of(
                "id", id,
                "method", req.method().name(),
                "path", req.path(),
                "headers", valuesByName(req.headers()),
                "params", valuesByName(req.params())));
        templateEngine.getTemplateContext().setVariable("context", Map.of("attributes", attributes));
        Tracer requestTracer = new Tracer(vertx.getOrCreateContext(), tracer);

        return (HttpExecutionContext) Proxy.newProxyInstance(
                HttpExecutionContext.class.getClassLoader(),
                new Class<?>[] {HttpExecutionContext.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "request" -> request;
                    case "getAttribute" -> attributes.get((String) args[0]);
                    // Only Vertx is answered here; any other component class gives null, whereas
                    // the real context can supply other gateway components.
                    case "getComponent" -> args[0] == Vertx.class ? vertx : null;
                    case "getTemplateEngine" -> templateEngine;
                    case "getTracer" -> requestTracer;
                    case "entityResolver" -> entityResolver;
                    case "interruptWith" ->
                        Completable.error(new InterruptionFailureException((ExecutionFailure) args[0]));
                    default -> {
                        // withLogger and the API's other defaults behave as the API declares them.
                        if (method.isDefault()) {
                            yield InvocationHandler.invokeDefault(proxy, method, args);
                        }
                        // Any member not listed above that has no default body throws here, while
                        // the real context implements the whole interface.
                        throw new UnsupportedOperationException("context." + method.getName());
                    }
                });
    }

    /** Header and parameter names are case-insensitive, as HTTP has them. */
    private static Map<String, List<String>> valuesByName(MultiMap values) {
        Map<String, List<String>> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        values.forEach(entry -> byName.computeIfAbsent(entry.getKey(), name -> new ArrayList<>()).add(entry.getValue()));
        return byName;
    }
}
