/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.brivora.shoto.lib.exceptions;

public class DefaultException extends RuntimeException {
    public DefaultException(String message) {
        super(message);
    }
}
