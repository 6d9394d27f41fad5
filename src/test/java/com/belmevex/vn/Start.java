/*
 * Launches the activity that the manifest's launcher intent names, not a fixed class. It prints
 * the WebView's loaded URL, the class behind the "Android" interface, the overlay's visibility and
 * the slogan drawable's resource name. It then fires onPageFinished by hand and prints the overlay
 * state again. It asserts nothing.
 */
package com.belmevex.vn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, its host here: the activity that the manifest's launcher
 * intent names is launched, and what it shows is printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // views and the WebView are in place.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        View overlay = activity.findViewById(R.id.cardViewOverlay);
        ImageView slogan = activity.findViewById(R.id.imageViewSlogan);

        System.out.println("Started: " + launcher.getName());
        System.out.println("WebView loaded: " + page.getLastLoadedUrl());
        System.out.println("\"Android\" bridge: " + page.getJavascriptInterface("Android").getClass().getName());
        System.out.println("Overlay shown: " + (overlay.getVisibility() == View.VISIBLE) + ", slogan: "
                + activity.getResources().getResourceEntryName(shadowOf(slogan.getDrawable()).getCreatedFromResId()));
        // Robolectric's WebView loads nothing, so its client is told directly that the page
        // finished.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        System.out.println("Page finished loading; overlay shown: " + (overlay.getVisibility() == View.VISIBLE));
    }
}
