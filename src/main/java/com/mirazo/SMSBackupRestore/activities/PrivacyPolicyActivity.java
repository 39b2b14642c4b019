package com.mirazo.SMSBackupRestore.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.mirazo.SMSBackupRestore.R;

/**
 * Shows the privacy policy page in a web view.
 */
public class PrivacyPolicyActivity extends CustomActionBarActivity {
    private static final String PRIVACY_POLICY_URL = "https://support.example/privacy-policy/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_activity);
        setTitle(R.string.privacy_policy);

        WebView webView = findViewById(R.id.privacy_policy_webView);
        webView.loadUrl(PRIVACY_POLICY_URL);

        setGoBackOnUp(true);
    }
}
