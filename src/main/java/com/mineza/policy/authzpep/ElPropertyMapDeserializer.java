package com.mineza.policy.authzpep;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes a property table either as an array of {@code {name, value}}
 * objects or as a plain object map, and always materialises a
 * {@link LinkedHashMap}. Rows without a name or with a blank name are skipped.
 */
public class ElPropertyMapDeserializer extends JsonDeserializer<Map<String, String>> {

    @Override
    public Map<String, String> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = context.readTree(parser);
        Map<String, String> result = new LinkedHashMap<>();
        // An explicit JSON null gives an empty map, never null.
        if (node == null || node.isNull()) {
            return result;
        }
        if (node.isArray()) {
            for (JsonNode entry : node) {
                JsonNode nameNode = entry.get("name");
                if (nameNode == null || nameNode.isNull()) {
                    continue;
                }
                // asText stringifies non-text names: a number 5 becomes "5", and an object or
                // array becomes "", which the blank check then skips.
                String name = nameNode.asText();
                if (name.isBlank()) {
                    continue;
                }
                JsonNode valueNode = entry.get("value");
                // With a duplicate name the later row's value wins, but the key keeps its first
                // position in the map.
                result.put(name, asText(valueNode));
            }
        } else if (node.isObject()) {
            // The object form applies no blank-key filter. Any other node kind, such as a scalar,
            // yields an empty map.
            node.fields().forEachRemaining(e -> result.put(e.getKey(), asText(e.getValue())));
        }
        return result;
    }

    private static String asText(JsonNode node) {
        if (node == null || node.isNull()) {
            // A missing or null value is stored as "", so the map never holds null values.
            return "";
        }
        return node.asText();
    }
}
