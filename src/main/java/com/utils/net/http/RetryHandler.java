package com.utils.net.http;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Retries a failed request up to the given count, also when it was already sent.
 */
public class RetryHandler extends DefaultHttpRequestRetryHandler {

    public RetryHandler(int retryCount) {
        super(retryCount, true);
    }
}
