package com.amazonaws.http.apache.client.impl;

import org.s3_extractor.shaded.apache.http.client.HttpClient;
import org.s3_extractor.shaded.apache.http.conn.HttpClientConnectionManager;

/**
 * An HTTP client that should also be able to provide access to an
 * {@link org.s3_extractor.shaded.apache.http.conn.HttpClientConnectionManager}.
 */
public interface ConnectionManagerAwareHttpClient extends HttpClient {

    /**
     * Returns the connection manager that supplies this client's connections.
     */
    public HttpClientConnectionManager getHttpClientConnectionManager();

}
