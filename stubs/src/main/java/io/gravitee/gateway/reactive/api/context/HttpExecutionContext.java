/*
 * Stand-in for a later gateway API than any served release: HttpExecutionContext as
 * gravitee-gateway-api 5.0.0 declares it, plus entityResolver(). This jar comes before
 * gravitee-gateway-api on the classpath, so this declaration is the one that is loaded.
 */
package io.gravitee.gateway.reactive.api.context;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;

public interface HttpExecutionContext extends GenericExecutionContext, HttpPlainExecutionContext {

    @Override
    HttpRequest request();

    @Override
    HttpResponse response();

    /**
     * @return the gateway's entity resolver, or null when the gateway has none
     */
    default EntityResolver entityResolver() {
        return null;
    }
}
