/*
 * Maps the JSON error of a failed Google API call to an upload status code and a user-facing
 * message, after first logging the code, reason and message. The checks run in a fixed order:
 * size, storage quota, authentication, temporary failure, access, then a fallback, and the first
 * match wins. Callers get an immutable GoogleApiJsonErrorResponse, or null when nothing usable was
 * returned.
 */
package com.mirazo.SMSBackupRestore.utilities.backup.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.util.Locale;

/**
 * Turns the JSON error of a Google API call (Drive upload or Gmail send) into an upload status and
 * a message for the user. The statuses are those of CloudUploader: -3 never retry, -2 over quota,
 * -1 access or login problem, 3 temporary failure.
 */
class GoogleJsonErrorParser {

    private GoogleJsonErrorParser() {
    }

    /**
     * Immutable pair of upload status and message, set once in the constructor.
     */
    static class GoogleApiJsonErrorResponse {
        private final int mUploadStatus;
        private final String mUserFriendlyMessage;

        GoogleApiJsonErrorResponse(int uploadStatus, String userFriendlyMessage) {
            mUploadStatus = uploadStatus;
            mUserFriendlyMessage = userFriendlyMessage;
        }

        public int getUploadStatus() {
            return mUploadStatus;
        }

        public String getUserFriendlyMessage() {
            return mUserFriendlyMessage;
        }
    }

    /**
     * An unknown error keeps status 0 with the server's message. Returns null when there are no
     * details or no message, so the caller falls back to the exception's own message.
     */
    static GoogleApiJsonErrorResponse getJsonErrorResponseForBackup(GoogleJsonError details, Context context, String fileName) {
        // Returning null here, rather than a status-0 response, tells the caller to use the
        // exception's own message.
        if (details == null) {
            return null;
        }

        int code = details.getCode();
        // A null message becomes empty so that the toLowerCase and contains calls below cannot
        // throw.
        String message = details.getMessage() == null ? "" : details.getMessage();
        String reason = "";
        // Only the first entry of the errors list supplies the reason, and the reason stays empty
        // when the list is missing, empty or has no reason.
        if (details.getErrors() != null && !details.getErrors().isEmpty() && details.getErrors().get(0).getReason() != null) {
            reason = details.getErrors().get(0).getReason();
        }

        LogHelper.logWarn(String.format(Locale.US, "Google API error for %1$s: %2$d %3$s %4$s", fileName, code, reason, message));

        // Size is tested first, so a 400 whose message contains "Exceeds", compared after
        // lowercasing, gives -3 even when a later reason would also match.
        String lowerMessage = message.toLowerCase(Locale.US);
        if (code == 413 || (code == 400 && (lowerMessage.contains("too large") || lowerMessage.contains("exceeds")))) {
            return new GoogleApiJsonErrorResponse(-3, context.getString(R.string.email_too_big_use_drive_or_dropbox));
        }

        // Only "storageQuotaExceeded" means over quota; API quotas such as "quotaExceeded" fall
        // through to the temporary-failure branch and get status 3.
        if ("storageQuotaExceeded".equals(reason)) {
            return new GoogleApiJsonErrorResponse(-2,
                    context.getString(R.string.cloud_over_quota, context.getString(R.string.google_drive)));
        }

        if (code == 401 || "authError".equals(reason) || "invalidCredentials".equals(reason)) {
            return new GoogleApiJsonErrorResponse(-1, context.getString(R.string.authentication_failed));
        }

        // Any 5xx code such as 503, a 429, or a rate-limit or backend reason gives 3, the
        // temporary-failure status.
        if (code == 429 || code >= 500 || "rateLimitExceeded".equals(reason) || "userRateLimitExceeded".equals(reason)
                || "quotaExceeded".equals(reason) || "dailyLimitExceeded".equals(reason) || "backendError".equals(reason)) {
            return new GoogleApiJsonErrorResponse(3, context.getString(R.string.server_busy_try_again));
        }

        // A 404 lands here only when none of the earlier code or reason checks matched.
        if (code == 404 || "notFound".equals(reason) || "insufficientFilePermissions".equals(reason)
                || "appNotAuthorizedToFile".equals(reason)) {
            return new GoogleApiJsonErrorResponse(-1, context.getString(R.string.no_access_to_folder));
        }

        // An unrecognised error with text, such as a 403 with an unknown reason, keeps status 0
        // and shows the server's own message.
        if (!TextUtils.isEmpty(message)) {
            return new GoogleApiJsonErrorResponse(0, message);
        }

        return null;
    }
}
