/*
 * Both entry points create a WebView whose client starts the print job from onPageFinished, and
 * the static field keeps the newest WebView referenced until then.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * Prints HTML through Android's print framework. The HTML is laid out in an off-screen WebView,
 * and the WebView's print adapter is handed to the PrintManager once the page has loaded. The
 * context must come from an activity, because the PrintManager only prints for an activity.
 */
public class PrintHelper {
    /**
     * Holds the WebView until its page has loaded, so it is not collected while loading. A new
     * print replaces the previous one.
     */
    private static WebView sPrintWebView;

    /**
     * Prints the HTML file. The file is read by the WebView, so it must stay until the print job
     * has been spooled.
     */
    public static void printFile(Context context, File file, String jobName) {
        WebView webView = createPrintWebView(context, jobName);
        // Loading a file uri needs file access to be on, since newer Android versions turn it off
        // by default.
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(Uri.fromFile(file).toString());
    }

    /**
     * Prints the given HTML content.
     */
    public static void print(Context context, String content, String jobName) {
        WebView webView = createPrintWebView(context, jobName);
        // The content is loaded as UTF-8 HTML with no base URL and no history URL.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    private static WebView createPrintWebView(final Context context, final String jobName) {
        final WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView instead of handing a
                // link to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The print adapter is created only after loading, so it prints the finished page.
                createPrintJob(context, view, jobName);
                // The field is cleared only if it still holds this view; a print started meanwhile
                // keeps its own view referenced.
                if (sPrintWebView == view) {
                    sPrintWebView = null;
                }
            }
        });

        sPrintWebView = webView;
        return webView;
    }

    private static void createPrintJob(Context context, WebView webView, String jobName) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // Without a print service the request is only logged and nothing is printed.
        if (printManager == null) {
            LogHelper.logError(context, "Print service not available");
            return;
        }

        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
        // Default attributes; paper size and other settings are left to the print dialog.
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }
}
