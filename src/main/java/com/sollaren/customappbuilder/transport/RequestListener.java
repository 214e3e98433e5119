package com.sollaren.customappbuilder.transport;

/**
 * Callback of every API request: progress messages while it runs, then exactly one of success
 * (with the parsed response, or null) or error.
 */
public interface RequestListener {
    void onRequestProgress(String message);

    void onRequestError(TransportError transportError);

    void onRequestSuccess(Object response);
}
