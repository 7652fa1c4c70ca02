/*
 * Signals data in an unexpected format as a checked exception that carries only a message.
 */
package com.lannetra.net.http.util;

/**
 * Data that does not have the expected format. Not an IOException, so callers can catch it apart.
 */
public class IllegalFormatException extends Exception {

    public IllegalFormatException(String message) {
        super(message);
    }
}
