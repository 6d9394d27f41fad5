/*
 * Hosts a web page in a WebView and connects it to native code. onCreate registers a back handler
 * that finishes the screen, resets the configuration when small text is set, reads the sendBefore
 * extra, and builds the views in setLayout. It then starts a background thread that copies the
 * stored account, company and password prefs into GlobalData. That thread posts a message to
 * ClkHandler on the main looper, so the bonus page loads only after the copy. Links on the service
 * host stay in the WebView, tel: links open the dialer, and other links go to an outside viewer,
 * while page script can call getData and callPhone through the object exposed as "Android".
 */
package com.belmevex.vn.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class BonusPointActivity extends AppCompatActivity {

    WebView webView;
    Button btn_bonus, btn_question, btn_menu;
    TextView title;

    /**
     * BONUS_URL is both the page that ClkHandler loads and the source of the host that
     * isServiceUrl accepts, so changing it also changes which links stay inside the WebView.
     */
    private static final String BONUS_URL = "https://www.service.example/app/service_bonus.html";

    String strTitle = "";
    SendToJS_BonusPoint sendToJS;
    Context context;
    ClkHandler clkHandler;
    /**
     * Starts from the launching intent's "sendBefore" extra, and is replaced by the "sendOK" extra
     * when request code 1 returns RESULT_OK.
     */
    boolean sendBefore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clkHandler = new ClkHandler(this);

        // The callback is enabled from creation, so back restores the menu button's idle image and
        // finishes the activity instead of stepping back through the WebView's history.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                BonusPointActivity.this.runOnUiThread(() -> {
                    btn_menu.setBackgroundResource(R.drawable.onecar_title_manu_no);
                    finish();
                });
            }
        };

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // When small text is on, a fresh Configuration reset to defaults replaces the current one,
        // for example undoing a larger font scale, before setContentView inflates the layout so
        // the views pick up default sizing.
        if (GlobalData.isSmallText()) {
            Resources res = super.getResources();
            Configuration config = new Configuration();
            config.setToDefaults();
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            sendBefore = bundle.getBoolean("sendBefore");
        }
        setContentView(R.layout.bonus_point);

        context = this;
        setLayout();
        // The page load waits for this thread's message, so the page is not requested before
        // GlobalData holds the stored account values.
        new Thread(new MyRunnable()).start();
    }

    private void setLayout() {
        title = findViewById(R.id.driveTitle);
        webView = findViewById(R.id.webView1);
        // JavaScriptを許可
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.requestFocus();//获取焦点
        // This anonymous override takes the place of MyWebViewClient's own
        // shouldOverrideUrlLoading and decides each navigation the page starts.
        webView.setWebViewClient(new MyWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A tel: link opens the dialer with the number filled in but does not place the
                // call, and returning true stops the WebView from trying to load it.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Returning false lets the WebView load service-host links itself; any other link,
                // such as an http page or another host, goes to an ACTION_VIEW intent, and a
                // failure like having no app to handle it is only logged.
                if (isServiceUrl(url)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Log.d("eupError_openUrl", "Exception:" + e.toString() + " ");
                }
                return true;
            }
        });
        // Replaces the script's alert and confirm with native dialogs; returning true means the
        // JsResult must be settled by a button, or cancelled when the dialog is dismissed with
        // back or an outside tap, or the page stays blocked.
        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url,
                                     String message, final JsResult result) {
                new AlertDialog.Builder(BonusPointActivity.this).setMessage(
                        message).setPositiveButton(R.string.ok,
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setOnCancelListener(dialog -> result.cancel()).show();

                return true;
            }

            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult result) {

                new AlertDialog.Builder(BonusPointActivity.this).setMessage(
                        message).setPositiveButton(R.string.ok,
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton("cancel",
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        }).setOnCancelListener(dialog -> result.cancel()).show();

                return true;
            }
        });

        sendToJS = new SendToJS_BonusPoint(BonusPointActivity.this, this);
        // The activity itself is exposed to page script as "Android", so the page can call only
        // its @JavascriptInterface methods, getData and callPhone.
        webView.addJavascriptInterface(this, "Android");

        btn_menu = findViewById(R.id.btn_menu);
        btn_bonus = findViewById(R.id.btn_bonus);
        btn_question = findViewById(R.id.btn_question);

        btn_menu.setOnTouchListener(btnListener);
        btn_bonus.setOnTouchListener(btnListener);
        btn_question.setOnTouchListener(btnListener);
    }

    /**
     * Accepts a link only when its scheme is https and its host equals BONUS_URL's host, both
     * compared without case; null gives false, and an http link on the same host or an https link
     * on another host is rejected.
     */
    private static boolean isServiceUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String baseHost = Uri.parse(BONUS_URL).getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && baseHost != null
                && baseHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Loads each requested URL in the same WebView and reports it as handled; here it serves only
     * as the base of the anonymous client in setLayout.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Both helpers call a function on the page's webView_connect object by building a javascript:
     * URL with strData placed inside single quotes as the string argument.
     */
    public void SendData(String strData, WebView webView) {
        webView.loadUrl("javascript:webView_connect.receiveString('" + strData + "')");
    }

    public void askData(String strData, WebView webView) {
        webView.loadUrl("javascript:webView_connect.askString('" + strData + "')");
    }

    /**
     * Only btn_menu reacts: down shows the pressed image, and up shows the released image and
     * finishes. When the servlet type is "vn", both steps use the same menu_vn image. Other ids
     * fall to default, and returning false leaves the event to the view's own handling.
     */
    private View.OnTouchListener btnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                int event_action = event.getAction();
                int id = v.getId();
                switch (id) {
                    case R.id.btn_menu:
                        if (event_action == MotionEvent.ACTION_DOWN) {
                            if (GlobalData.getServletType().equals("vn")) {
                                btn_menu.setBackgroundResource(R.drawable.menu_vn);
                            }else {
                                btn_menu.setBackgroundResource(R.drawable.onecar_title_manu_ok);
                            }
                        } else if (event_action == MotionEvent.ACTION_UP) {
                            if (GlobalData.getServletType().equals("vn")) {
                                btn_menu.setBackgroundResource(R.drawable.menu_vn);
                            }else {
                                btn_menu.setBackgroundResource(R.drawable.onecar_title_manu_no);
                            }
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.d("eupError_btnListener", "Exception:" + e.toString() + " ");
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        try {
            // An empty load is issued before the superclass teardown, and any exception, including
            // one thrown by super.onDestroy, is only logged.
            webView.loadUrl("");
            super.onDestroy();
        } catch (Exception e) {
            Log.d("eupError_onDestroy", "Exception:" + e.toString() + " ");
        }
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            Log.d("eupError_onDestroy", "Exception:" + e.toString() + " ");
        }
    }


    /**
     * Runs when the page calls Android.getData(). Returns a JSON string holding SESSION_ID and
     * Cust_IMID from GlobalData, or an empty string if building it throws.
     */
    @JavascriptInterface
    public String getData() {
        String strJson = "";
        try {
            JSONObject json = new JSONObject();
            json.put("SESSION_ID", GlobalData.getSessionId());
            json.put("Cust_IMID", GlobalData.getCust_IMID());
            strJson = json.toString();
            return strJson;
        } catch (Exception e) {
            Log.d("eupError_LoginApp_WS", e.toString());
        }
        return strJson;
    }

    @JavascriptInterface
    public void callPhone() {
        // JavaScript interface calls do not arrive on the UI thread, so the activity start is
        // posted to it; ACTION_CALL places the call directly and needs the CALL_PHONE permission.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "0800000000"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with RESULT_OK and non-null data updates sendBefore, and a missing
        // "sendOK" extra sets it to false.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    sendBefore = data.getBooleanExtra("sendOK", false);
                }
            }
        }
    }

    /**
     * Runs off the main thread. A failure while reading prefs is swallowed, but msg is still sent,
     * so the page loads even if the copy did not finish.
     */
    public class MyRunnable implements Runnable {

        @Override
        public void run() {
            // The message carries nothing; ClkHandler uses it only as the signal to load the page.
            Message msg = new Message();
            try {
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                GlobalData.setAccount(sharedPrefs.getString("Account", ""));
                GlobalData.setCoName(sharedPrefs.getString("CoName", ""));
                GlobalData.setPassword(sharedPrefs.getString("Password", ""));

            } catch (Exception e) {

            }
            clkHandler.sendMessage(msg);
        }

    }

    /**
     * Static, and holds the activity only through a WeakReference, so a queued message does not
     * keep the activity alive; if the activity is gone, the load is skipped. Binding to the main
     * looper means webView is touched on the UI thread.
     */
    private static class ClkHandler extends Handler {
        private final WeakReference<BonusPointActivity> activityRef;

        ClkHandler(BonusPointActivity activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            BonusPointActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    activity.webView.loadUrl(BONUS_URL);
                } catch (Exception e) {
                    Log.d("eupError_Login_Activity", e.toString());
                }
            }
        }
    }

}
