/*
 * Serialises evaluation parameters into the JSON object sent for evaluation, always tagged as wire
 * version 2. The core fields and the context are always written, while each of the three property
 * maps appears only when it has entries.
 */
package com.mineza.policy.authzpep;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the evaluation request JSON. Keeps non-empty property maps, omits empty ones, and uses
 * {@link #WIRE_VERSION_V2} as the only emitted wire version.
 */
final class EvalWireBuilder {

    static final int WIRE_VERSION_V1 = 1;
    static final int WIRE_VERSION_V2 = 2;

    private EvalWireBuilder() {}

    static JsonObject buildV2(GaplAuthzPolicy.EvalParams p) {
        // Scalars are put as given, so a null id or type becomes an explicit JSON null instead of
        // being left out. A null context is written as {}.
        JsonObject json = new JsonObject()
                .put("version", WIRE_VERSION_V2)
                .put("subjectType", p.subjectType())
                .put("subjectId", p.subjectId())
                .put("action", p.action())
                .put("resourceType", p.resourceType())
                .put("resourceId", p.resourceId())
                .put("context", mutableJson(p.context()));
        putIfNotEmpty(json, "subjectProperties", p.subjectProperties());
        putIfNotEmpty(json, "actionProperties", p.actionProperties());
        putIfNotEmpty(json, "resourceProperties", p.resourceProperties());
        return json;
    }

    private static void putIfNotEmpty(JsonObject json, String field, Map<String, Object> map) {
        // A null map and an empty map are treated alike. For example, resourceProperties {}
        // produces no resourceProperties key.
        if (map != null && !map.isEmpty()) {
            json.put(field, mutableJson(map));
        }
    }

    private static JsonObject mutableJson(Map<String, Object> source) {
        // Copying into a fresh HashMap gives the JsonObject its own mutable backing map.
        // JsonObject wraps the map it is given, and the null fallback Map.of() is immutable.
        return new JsonObject(new HashMap<>(source == null ? Map.of() : source));
    }
}
