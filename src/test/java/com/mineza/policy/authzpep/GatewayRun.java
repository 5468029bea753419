package com.mineza.policy.authzpep;

import com.mineza.stubs.StandInGateway;
import com.mineza.stubs.StandInPdp;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The policy as the stand-in gateway loads and runs it, with the stand-in PDP on a real event bus;
 * {@link #sent} holds every request the policy sent to the PDP.
 */
final class GatewayRun implements AutoCloseable {

    /** Alice is permitted, mallory forbidden; nothing applies to anyone else. */
    static final JsonArray SNAPSHOT = new JsonArray()
            .add(new JsonObject().put("id", "p1").put("name", "alice").put("effect", "permit").put("subjectId", "alice"))
            .add(new JsonObject().put("id", "f1").put("name", "mallory").put("effect", "forbid").put("subjectId", "mallory"));

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    final List<JsonObject> sent = new CopyOnWriteArrayList<>();
    private final StandInGateway gateway;

    GatewayRun(JsonObject settings) throws Exception {
        gateway = StandInGateway.start(settings);
        gateway.vertx().eventBus().addOutboundInterceptor(delivery -> {
            if (StandInPdp.ADDRESS.equals(delivery.message().address())) {
                sent.add((JsonObject) delivery.message().body());
            }
            delivery.next();
        });
    }

    /** A subject from the X-User header, a literal action and resource, deny status 401. */
    static JsonObject configuration() {
        return new JsonObject()
                .put("subjectExpr", "{#request.headers['X-User'][0]}")
                .put("subjectType", "User")
                .put("actionExpr", "read")
                .put("resourceExpr", "doc-1")
                .put("resourceType", "Doc")
                .put("denyStatus", 401)
                .put("denyMessage", "Denied");
    }

    /** Settings with the stand-in PDP, which loads {@link #SNAPSHOT} after {@code snapshotDelayMs}. */
    static JsonObject withPdp(JsonObject configuration, Path dir, long snapshotDelayMs) throws Exception {
        Path snapshot = Files.writeString(dir.resolve("snapshot.json"), SNAPSHOT.encode());
        return new JsonObject()
                .put("configuration", configuration)
                .put("pdp", new JsonObject().put("snapshot", snapshot.toString()).put("snapshotDelayMs", snapshotDelayMs));
    }

    StandInGateway gateway() {
        return gateway;
    }

    HttpResponse<String> get(String user) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + gateway.port() + "/docs"))
                .header("X-User", user)
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        gateway.close();
    }
}
