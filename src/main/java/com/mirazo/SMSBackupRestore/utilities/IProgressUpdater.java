/*
 * Lets an operation drive a progress display by value and maximum, by single steps, by a restart
 * with a message and unit, or as indeterminate.
 */
package com.mirazo.SMSBackupRestore.utilities;

/**
 * Receives the progress of a long operation.
 */
public interface IProgressUpdater {
    void setMaxProgressValue(int maxValue);

    void setProgressValue(int value);

    void incrementProgress();

    void resetProgress(CharSequence message, int maxValue, String unit);

    void setIndeterminateProgress(CharSequence message);

    /**
     * The upload helpers report the amount transferred so far, which is the progress value.
     */
    default void updateProgress(int value) {
        setProgressValue(value);
    }
}
