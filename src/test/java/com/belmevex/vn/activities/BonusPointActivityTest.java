/*
 * Opens the bonus-point activity from an explicit intent and waits until its web view has loaded
 * the bonus page. The tests then check the activity from the outside: the script bridge and its
 * data, the phone call, stored login fields reloaded into GlobalData, link routing, closing by
 * menu or back, and script dialogs. Robolectric shadows record what the activity installed in the
 * web view.
 */
package com.belmevex.vn.activities;

import static com.belmevex.vn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The bonus-point page, started by its intent as the plain-text push notification starts it. */
@RunWith(RobolectricTestRunner.class)
public class BonusPointActivityTest {
    /**
     * The page the activity must load; the link test reuses its host in upper case to show the
     * match ignores case.
     */
    private static final String BONUS_URL = "https://www.service.example/app/service_bonus.html";
    private BonusPointActivity activity;
    private WebView webView;
    /**
     * Robolectric's record of the web view, through which the tests read the last loaded address,
     * the bridge object and the installed clients.
     */
    private ShadowWebView page;

    @Before
    public void open() throws Exception {
        // setup drives the activity through create, start and resume, so its views exist before
        // any test touches them.
        activity = Robolectric.buildActivity(BonusPointActivity.class, new Intent(RuntimeEnvironment.getApplication(), BonusPointActivity.class))
                .setup().get();
        webView = activity.findViewById(R.id.webView1);
        page = shadowOf(webView);
        // The load may not have happened when setup returns, so the test polls until the page
        // address is recorded.
        waitFor(() -> BONUS_URL.equals(page.getLastLoadedUrl()));
    }

    @Test
    public void loadsTheBonusPageWithItsBridge() throws Exception {
        assertEquals(BONUS_URL, page.getLastLoadedUrl());
        // The bridge named Android is the activity object itself, so page scripts call methods on
        // the activity directly.
        assertSame(activity, page.getJavascriptInterface("Android"));
        // The session fields are set after the page opened, so getData must read GlobalData when
        // called, not at startup.
        GlobalData.setSessionId("S1");
        GlobalData.setCust_IMID("M1");
        JSONObject data = new JSONObject(activity.getData());
        assertEquals("S1", data.getString("SESSION_ID"));
        assertEquals("M1", data.getString("Cust_IMID"));

        activity.callPhone();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0800000000", call.getDataString());
    }

    @Test
    public void storedLoginFieldsAreReloadedUnderTheirOwnNames() throws Exception {
        // commit writes synchronously, so the values are stored before the second activity is
        // built and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Account", "ann").putString("CoName", "Belmevex Trucks").commit();
        Robolectric.buildActivity(BonusPointActivity.class).setup();
        // The values reach GlobalData only some time after setup; each stored key comes back
        // through the getter of the same name.
        waitFor(() -> "ann".equals(GlobalData.getAccount()));
        assertEquals("ann", GlobalData.getAccount());
        assertEquals("Belmevex Trucks", GlobalData.getCoName());
    }

    @Test
    public void linksStayOnTheServiceHostOrLeaveTheApp() {
        WebViewClient client = page.getWebViewClient();
        // A tel link is handled by the activity (true) and opens the dialer with ACTION_DIAL,
        // unlike callPhone's direct ACTION_CALL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0123"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());

        // The service host in upper case, with a path and query, stays in the web view (false) and
        // starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, "HTTPS://WWW.SERVICE.EXAMPLE/app/rules.html?x=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Plain http on the same host, another host and a mail link each leave the app as
        // ACTION_VIEW with the link unchanged.
        for (String outside : new String[]{"http://www.service.example/app/", "https://other.example/", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
    }

    @Test
    public void menuButtonReleaseClosesThePage() {
        View menu = activity.findViewById(R.id.btn_menu);
        // A press alone must not close the page; only the release finishes it.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(activity.isFinishing());
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesThePage() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageAlertAndConfirmAreSettledByTheirDialogs() {
        List<String> settled = new ArrayList<>();
        JsResult alert = new JsResult(result -> settled.add("alert " + result.getResult()));
        // Returning true tells the web view that the activity shows its own dialog and will settle
        // the result.
        assertTrue(page.getWebChromeClient().onJsAlert(webView, BONUS_URL, "Saved", alert));
        AlertDialog alertDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(alertDialog).getMessage().toString());
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JsResult confirm = new JsResult(result -> settled.add("confirm " + result.getResult()));
        assertTrue(page.getWebChromeClient().onJsConfirm(webView, BONUS_URL, "Sure?", confirm));
        AlertDialog confirmDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(confirmDialog).getMessage().toString());
        // The negative button cancels the confirm instead of confirming it, so nothing is added to
        // the list for it.
        confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running pending main-looper tasks lets any posted dialog callbacks settle their results
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("alert true"), settled);
        // Robolectric's JsResult keeps a cancel to itself.
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());

        // Back or an outside tap cancels the script's dialog.
        JsResult dismissedAlert = new JsResult(result -> { });
        page.getWebChromeClient().onJsAlert(webView, BONUS_URL, "Saved", dismissedAlert);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        JsResult dismissedConfirm = new JsResult(result -> { });
        page.getWebChromeClient().onJsConfirm(webView, BONUS_URL, "Sure?", dismissedConfirm);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Both dialogs settle their result on cancel; an unsettled result would leave the page
        // script waiting.
        assertTrue(((ShadowJsResult) Shadow.extract(dismissedAlert)).wasCancelled());
        assertTrue(((ShadowJsResult) Shadow.extract(dismissedConfirm)).wasCancelled());
    }
}
