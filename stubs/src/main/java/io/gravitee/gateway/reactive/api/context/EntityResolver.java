/*
 * Stand-in for a later gateway API than any served release: the gateway hands the policy an
 * entity resolver through the execution context.
 */
package io.gravitee.gateway.reactive.api.context;

/**
 * Maps a protocol-level name of a kind (a tool, a resource, ...) onto its catalog entity id.
 */
public interface EntityResolver {

    /**
     * @return the catalog entity id of {@code name} for {@code kind}, or {@code name} unchanged when
     *     there is no mapping
     */
    String resolve(String kind, String name);
}
