package com.sollaren.customappbuilder.transport;

/**
 * A response whose body does not have the Content-Type the request expects.
 */
public class ContentTypeException extends Exception {
    public ContentTypeException(String message) {
        super(message);
    }
}
