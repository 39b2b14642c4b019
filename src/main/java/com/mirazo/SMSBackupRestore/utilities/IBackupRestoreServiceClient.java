/*
 * Two callbacks carry a finished run's OperationResult to the screen: one before any result dialog
 * appears, and one when that dialog is closed.
 */
package com.mirazo.SMSBackupRestore.utilities;

import com.mirazo.SMSBackupRestore.models.OperationResult;

/**
 * A screen that follows a backup or restore run by the service and shows its result.
 */
public interface IBackupRestoreServiceClient {
    /**
     * Returns false when the client handles the result itself, so no result dialog is shown.
     */
    boolean performActionsBeforeShowingResult(OperationResult result);

    void performActionsOnResultClose(OperationResult result);
}
