/*
 * Holds state that an operation fills as it runs and a screen reads afterwards. It has two
 * counters, a failure flag with its message and type code, and the text and intent parts of an
 * optional settings button. The fields are independent of each other: setting failed clears no
 * count, and the button fields stay null unless someone sets them. The class is Serializable, so
 * it can be kept and passed along as a whole.
 */
package com.mirazo.SMSBackupRestore.models;

import java.io.Serializable;

/**
 * Counts and failure state shared by every operation result. A failure can carry a settings
 * button: its text and the intent (action and data URI) it opens, such as the app's settings
 * page after a permission failure.
 */
public class BaseOperationResult implements Serializable {
    private static final long serialVersionUID = -3560446287512440173L;

    /**
     * Both counters start at 0 and change only through their setters or the subclass's increment
     * methods.
     */
    private int mSuccessfulCount;
    private int mInvalidCount;
    /**
     * Display code such as the subclass's getResultForDisplay checks this flag before it looks at
     * any count.
     */
    private boolean mFailed;
    private String mMessage;
    /**
     * 0 none, 1 verification, 2 local or SD card storage, 3 SQL error, 4 permission error, 5
     * incorrect encryption password.
     */
    private int mFailureType;
    /**
     * The three button fields are plain strings that stay null until set, and nothing here checks
     * that they are set together.
     */
    private String mSettingsButtonText;
    private String mSettingsIntentAction;
    private String mSettingsIntentUri;

    public int getSuccessfulCount() {
        return mSuccessfulCount;
    }

    public void setSuccessfulCount(int successfulCount) {
        mSuccessfulCount = successfulCount;
    }

    public int getInvalidCount() {
        return mInvalidCount;
    }

    public void setInvalidCount(int invalidCount) {
        mInvalidCount = invalidCount;
    }

    /**
     * Successful plus invalid records.
     */
    public int getTotalCount() {
        // Summed as int, so a total past Integer.MAX_VALUE would wrap to a negative value. For
        // example, 118 successful and 2 invalid give 120.
        return mSuccessfulCount + mInvalidCount;
    }

    public boolean isFailed() {
        return mFailed;
    }

    public void setFailed(boolean failed) {
        mFailed = failed;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public int getFailureType() {
        return mFailureType;
    }

    public void setFailureType(int failureType) {
        mFailureType = failureType;
    }

    public String getSettingsButtonText() {
        return mSettingsButtonText;
    }

    public void setSettingsButtonText(String settingsButtonText) {
        mSettingsButtonText = settingsButtonText;
    }

    public String getSettingsIntentAction() {
        return mSettingsIntentAction;
    }

    public void setSettingsIntentAction(String settingsIntentAction) {
        mSettingsIntentAction = settingsIntentAction;
    }

    public String getSettingsIntentUri() {
        return mSettingsIntentUri;
    }

    public void setSettingsIntentUri(String settingsIntentUri) {
        mSettingsIntentUri = settingsIntentUri;
    }
}
