package com.mineza.policy.authzpep;

/**
 * Event-bus addresses, failure codes and default timeout for PDP requests.
 */
final class PdpEventBusAddresses {

    static final String AUTHZ_PDP_REQUEST = "service:authz-pdp";
    static final String AUTHZ_PDP_SEARCH = "service:authz-pdp:search";
    /**
     * Failure codes reuse HTTP status numbers: 503 for no snapshot, 400 for bad request, 500 for
     * engine error.
     */
    static final int FAILURE_NO_SNAPSHOT = 503;
    static final int FAILURE_BAD_REQUEST = 400;
    static final int FAILURE_ENGINE_ERROR = 500;
    static final long DEFAULT_REQUEST_TIMEOUT_MS = 250L;

    private PdpEventBusAddresses() {}
}
