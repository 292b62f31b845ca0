/*
 * Runs Instagram's implicit-grant sign-in inside a WebView. The authorise URL is built from string
 * resources and carries response_type=token. Each navigation passes through the WebView client.
 * When the URL starts with the configured redirect URI and its fragment begins with
 * "access_token=", the screen returns the fragment's remainder as its result and closes. Any other
 * URL loads normally.
 */
package com.galbeto.kafe.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galbeto.kafe.Helpers.Localization.LocalizationActivity;
import com.galbeto.kafe.R;

/**
 * Instagram sign-in in a WebView: opens the authorisation page and, when Instagram redirects back
 * with "#access_token=...", returns that token in the extra "TOKEN" with RESULT_OK.
 */
public class InstagramOAuthActivity extends LocalizationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_oauth);
        final String redirectUri = getString(R.string.instagram_redirect_uri);
        WebView webView = findViewById(R.id.webView);
        // The client is set before loadUrl so that the very first redirect is already caught.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String fragment = Uri.parse(url).getFragment();
                if (url.startsWith(redirectUri) && fragment != null && fragment.startsWith("access_token=")) {
                    // The token is everything after the prefix; for example, the fragment
                    // "access_token=abc" yields "abc".
                    setResult(RESULT_OK, new Intent().putExtra("TOKEN", fragment.substring("access_token=".length())));
                    finish();
                    return true;
                }
                // Returning false lets the WebView load every other page, such as the login form,
                // itself.
                return false;
            }
        });
        webView.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=" + getString(R.string.instagram_client_id)
                + "&redirect_uri=" + redirectUri + "&response_type=token");
    }

    /**
     * Closes without calling setResult, so the caller gets Android's default RESULT_CANCELED and
     * no TOKEN extra.
     */
    public void closeScreenClick(View view) {
        finish();
    }
}
