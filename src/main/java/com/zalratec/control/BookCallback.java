package com.zalratec.control;

/**
 * Result of an asynchronous book request: the object and whether it came from the cache, or the error.
 * The book getter's requests take it as their result callback; an error code is passed on as its text.
 */
public interface BookCallback<T> extends BookGetter.ResultCallback<T> {
    void success(T result, boolean isCached);

    void failure(String err);

    @Override
    default void onSuccess(T result, boolean isCached, int resultCode) {
        success(result, isCached);
    }

    @Override
    default void onError(int resultCode) {
        failure(String.valueOf(resultCode));
    }
}
