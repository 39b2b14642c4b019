/*
 * Lets a caller ask any screen to redraw without knowing its class.
 */
package com.mirazo.SMSBackupRestore;

/**
 * A screen that can redraw its content from the current state, for example after a backup or
 * restore changed it.
 */
public interface IRefreshView {
    void refreshView();
}
