/*
 * A checked base type that only passes the message to Exception; the subclasses here add fixed
 * texts or extra fields.
 */
package com.mirazo.SMSBackupRestore.exceptions;

/**
 * Base of the app's own checked exceptions. Its message is meant for the user, so callers show it
 * as it is.
 */
public class CustomException extends Exception {
    private static final long serialVersionUID = 3917325506720316914L;

    public CustomException(String message) {
        super(message);
    }
}
