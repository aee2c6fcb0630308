package com.zalratec.control;

/**
 * Result of an asynchronous book request: the object and whether it came from the cache, or the error.
 */
public interface BookCallback<T> {
    void success(T result, boolean isCached);

    void failure(String err);
}
