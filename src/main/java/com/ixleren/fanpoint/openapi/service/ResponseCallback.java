package com.ixleren.fanpoint.openapi.service;

/**
 * Result of one Fanpoint open API call, delivered on the main thread.
 * onResponse gets every answer the server gave, whatever its code; onFailure means no usable
 * answer (no connection, an HTTP error status or a body that is not a JSON object).
 */
public interface ResponseCallback<T> {
    void onResponse(T response);

    void onFailure();
}
