/*
 * Appends the HTTP status to the caller's text and keeps the numeric code separately, so callers
 * can test it.
 */
package com.mirazo.SMSBackupRestore.exceptions;

import java.io.IOException;

/**
 * An unsuccessful WebDAV response. It is an IOException, so it passes through the HTTP calls
 * that declare only IOException, and it keeps the HTTP status code that callers map to messages.
 */
public class WebDavException extends IOException {
    private static final long serialVersionUID = -5228047614021655837L;

    private final int mStatusCode;

    public WebDavException(String message, int statusCode, String statusMessage) {
        // Example: message Upload failed, code 404 and status Not Found give Upload failed (404
        // Not Found); a null or empty status gives Upload failed (404).
        super(message + " (" + (statusMessage == null || statusMessage.isEmpty()
                ? String.valueOf(statusCode) : statusCode + " " + statusMessage) + ")");
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
