/*
 * Turns a decoded PDP response body into two lists: policy summaries from the matchedPolicies
 * array and reason strings from the reasonAnnotations array. The two static methods share no state
 * and can be called in any order.
 */
package com.mineza.policy.authzpep;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the matched policies and reason annotations of the PDP response body
 * onto gateway-side value types. A missing body, a missing array or an empty
 * array yields an empty list.
 */
final class AuthZenResponseMapper {

    private AuthZenResponseMapper() {}

    static List<GaplAuthzPolicy.MatchedPolicySummary> parseMatched(JsonObject body) {
        if (body == null) {
            // List.of() is immutable, while a populated result is a mutable ArrayList, so callers
            // cannot rely on adding to what is returned.
            return List.of();
        }
        JsonArray arr = body.getJsonArray("matchedPolicies");
        if (arr == null || arr.isEmpty()) {
            return List.of();
        }
        List<GaplAuthzPolicy.MatchedPolicySummary> out = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            JsonObject mp = arr.getJsonObject(i);
            // Null slots are dropped, so the result can be shorter than the array. A present
            // object with missing fields yields empty strings rather than nulls.
            if (mp == null) continue;
            out.add(new GaplAuthzPolicy.MatchedPolicySummary(
                    mp.getString("policyId", ""),
                    mp.getString("policyName", ""),
                    mp.getString("effect", "")));
        }
        return out;
    }

    static List<String> parseReasonAnnotations(JsonObject body) {
        if (body == null) {
            return List.of();
        }
        JsonArray arr = body.getJsonArray("reasonAnnotations");
        if (arr == null || arr.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            String reason = arr.getString(i);
            // Null and whitespace-only entries are skipped; for example ["deny", "  ", null]
            // yields ["deny"].
            if (reason != null && !reason.isBlank()) {
                out.add(reason);
            }
        }
        return out;
    }
}
