/*
 * Shows either an HTML string or a URL, passed as intent extras, in a WebView created in code that
 * fills the activity. With neither extra it logs an error and closes.
 */
package com.jalberel.utils;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

public class WebViewActivity extends Activity {

    private final String tag = "PZWebViewActivity";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        setContentView(webView);

        final String data = getIntent().getStringExtra("INTENT_DATA");
        final String uri = getIntent().getStringExtra("INTENT_URI");

        // INTENT_DATA wins when both extras are present. With a null base URL, relative links in
        // the HTML resolve against about:blank.
        if (data != null) {
            webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        }
        else if (uri != null) {
            webView.loadUrl(uri);
        }
        else {
            Log.e(tag, "Error. Cannot open webview, no data nor URI");
            finish();
        }

    }

}
