/*
 * Picks its message from the one flag it stores, so the message and isCancelled always agree: true
 * gives the cancellation text and false the Wi-Fi text, and neither can change later.
 */
package com.mirazo.SMSBackupRestore.exceptions;

/**
 * An upload stopped before it finished: either the user cancelled it, or Wi-Fi was lost while
 * uploads are limited to Wi-Fi.
 */
public class UploadAbortedException extends CustomException {
    private static final long serialVersionUID = 4032386587146513452L;

    private final boolean mCancelled;

    public UploadAbortedException(boolean cancelled) {
        super(cancelled ? "Upload cancelled" : "Wi-Fi connection lost");
        mCancelled = cancelled;
    }

    /**
     * True when the user cancelled; false when the Wi-Fi connection was lost.
     */
    public boolean isCancelled() {
        return mCancelled;
    }
}
