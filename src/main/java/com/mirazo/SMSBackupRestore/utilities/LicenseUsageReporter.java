/*
 * Works in two steps. reportOnStartup decides whether this version still needs a report and hands
 * the job to LicenseReportWorker; report sends a small JSON body by HTTP POST and maps the answer
 * to a SendResult for the worker. The only shared state is one preference holding the last version
 * the server accepted. It is written only after a 2xx answer, and that is what stops further
 * reports for the version.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.mirazo.SMSBackupRestore.BuildConfig;
import com.mirazo.SMSBackupRestore.workers.LicenseReportWorker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reports that this version of the app is in use, once per installed version, to the licence
 * usage address of the build (BuildConfig.LICENSE_REPORT_URL). The report only informs; nothing
 * in the app waits for or depends on its answer. A build without an address sends nothing.
 */
public class LicenseUsageReporter {
    private static final String REPORTED_VERSION_PREFERENCE = "license_report_version";
    /**
     * Used both for connecting and for reading, so one attempt can wait about a minute in all
     * before it gives RETRY.
     */
    private static final int TIMEOUT_MS = 30000;

    public enum SendResult {
        /** The report was accepted. */
        SENT,
        /** The build has no report address, so nothing was sent. */
        NOT_CONFIGURED,
        /** The server refused the report; sending it again would not help. */
        REJECTED,
        /** No answer or a temporary failure; LicenseReportWorker tries again later. */
        RETRY
    }

    /**
     * Queues the report for a version not reported yet. The worker waits for a network.
     */
    public static void reportOnStartup(Context context) {
        if (TextUtils.isEmpty(BuildConfig.LICENSE_REPORT_URL)) {
            return;
        }
        // Until a send succeeds the stored name differs, so every start queues the worker again.
        if (BuildConfig.VERSION_NAME.equals(PreferenceHelper.getStringPreference(context, REPORTED_VERSION_PREFERENCE))) {
            return;
        }
        LicenseReportWorker.enqueue(context, false);
    }

    /**
     * Sends the report to reportUrl with appKey; an empty argument stands for the build's own
     * value.
     */
    public static SendResult report(Context context, String reportUrl, String appKey) {
        String url = TextUtils.isEmpty(reportUrl) ? BuildConfig.LICENSE_REPORT_URL : reportUrl;
        String key = TextUtils.isEmpty(appKey) ? BuildConfig.LICENSE_REPORT_APP_KEY : appKey;
        if (TextUtils.isEmpty(url)) {
            return SendResult.NOT_CONFIGURED;
        }

        JsonObject body = new JsonObject();
        body.addProperty("app_key", key);
        body.addProperty("package", context.getPackageName());
        body.addProperty("version_name", BuildConfig.VERSION_NAME);
        body.addProperty("version_code", BuildConfig.VERSION_CODE);
        // The body carries only the key, the package name and the version; the version code goes
        // as a JSON number.
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body length is known in advance, so it is sent with a fixed Content-Length
            // instead of being buffered or chunked.
            connection.setFixedLengthStreamingMode(content.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(content);
            }

            // getResponseCode waits for the server's answer, within the read timeout.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                PreferenceHelper.setStringPreference(context, REPORTED_VERSION_PREFERENCE, BuildConfig.VERSION_NAME);
                return SendResult.SENT;
            }
            LogHelper.logWarn("License usage report answered with HTTP " + responseCode);
            // Timeout (408), too many requests (429) and server errors count as temporary; any
            // other code, such as 400 or 404, gives REJECTED.
            boolean temporary = responseCode == 408 || responseCode == 429 || responseCode >= 500;
            return temporary ? SendResult.RETRY : SendResult.REJECTED;
        } catch (IOException | IllegalArgumentException e) {
            // IOException covers a malformed address, an unreachable server and timeouts, and all
            // of them are retried.
            LogHelper.logDebug("Could not send the license usage report", e);
            return SendResult.RETRY;
        } finally {
            // Disconnecting on every path releases the connection whether the send succeeded,
            // failed or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
