/*
 * Starts the web view activity with HTML, a URI, or neither as intent extras, and inspects,
 * through its shadow, the WebView that is the first child of the content frame. Given HTML, it is
 * shown instead of the URI; given neither, the activity finishes itself.
 */
package com.jalberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static Activity start(String data, String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("INTENT_DATA", data).putExtra("INTENT_URI", uri);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static ShadowWebView webView(Activity activity) {
        // The WebView is found as the first child of the content frame, so the activity must add
        // it there first.
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void showsTheHtmlItIsGiven() {
        Activity activity = start("<p>Credits</p>", "file:///android_asset/help.html");
        ShadowWebView.LoadDataWithBaseURL shown = webView(activity).getLastLoadDataWithBaseURL();
        assertEquals("<p>Credits</p>", shown.data);
        assertEquals("text/html", shown.mimeType);
        // When both extras are given the HTML wins, and no URL is loaded.
        assertNull(webView(activity).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loadsThePageItIsGivenAndClosesWithNeither() {
        assertEquals("file:///android_asset/help.html",
                webView(start(null, "file:///android_asset/help.html")).getLastLoadedUrl());
        // With neither extra, the activity is already finishing once setup returns.
        assertTrue(start(null, null).isFinishing());
    }
}
