/*
 * Starts MainActivity through its full Robolectric lifecycle with a plain launch intent and checks
 * how the WebView is set up: the first URL it loads, the bridge object the page sees, the loading
 * overlay, and full-screen video through the chrome client.
 */
package com.belmevex.vn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheWebAppBehindTheOverlay() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        // SERVER_URL stays the last load because a MAIN intent carries no url extra for
        // handleIntent to load over it.
        assertEquals(BuildConfig.SERVER_URL, shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof SendToJS);
        View overlay = activity.findViewById(R.id.cardViewOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Robolectric's WebView loads nothing, so the client's callback is invoked by hand; the
        // overlay must stay visible until then.
        shadow.getWebViewClient().onPageFinished(webView, BuildConfig.SERVER_URL);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void chromeClientShowsFullscreenVideoInItsContainer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        // The custom view must become the first child of the fullscreen container, which is shown
        // while the view is up and hidden again after onHideCustomView.
        chrome.onShowCustomView(video, () -> { });
        FrameLayout fullscreen = activity.findViewById(R.id.fullscreen_custom_content);
        assertEquals(View.VISIBLE, fullscreen.getVisibility());
        assertEquals(video, fullscreen.getChildAt(0));
        chrome.onHideCustomView();
        assertEquals(View.GONE, fullscreen.getVisibility());
    }
}
