/*
 * Takes no arguments and always carries the same fixed message, so every place that throws it
 * reports identical wording.
 */
package com.mirazo.SMSBackupRestore.exceptions;

/**
 * Messages can only be restored while this app is the default SMS app.
 */
public class DefaultSmsAppException extends CustomException {
    private static final long serialVersionUID = -6189905271533946930L;

    public DefaultSmsAppException() {
        super("The app must be the default SMS app to restore messages.");
    }
}
