/*
 * Runs the web app inside a WebView and wires it to native features. The page calls into SendToJS,
 * and answers go back by loading a javascript: URL that passes one JSON string to
 * webView_connect.receiveString. Launch and new intents both pass through handleIntent, which
 * routes NFC tag discoveries to NfcService, notification taps carrying a url to the WebView, and
 * alarm notifications to the alarm dialog. While resumed, the activity listens for local
 * Activity_Broadcast intents and keeps a process-wide visibility flag. NFC results return through
 * the NfcListener callbacks, and permission results resume the location or storage work that asked
 * for them.
 */
package com.belmevex.vn;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.listener.NfcListener;
import com.belmevex.vn.service.NfcService;
import com.belmevex.vn.service.NotificationSoundService;
import com.belmevex.vn.utils.BadgeManager;
import com.belmevex.vn.utils.DetectLanguage;
import com.belmevex.vn.utils.EupWebChromeClient;
import com.belmevex.vn.utils.FileUtils;
import com.belmevex.vn.utils.PermissionUtils;
import com.belmevex.vn.utils.VersionUpdateEnforcer;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: hosts the web app in a WebView with SendToJS as its "Android" bridge, and takes
 * the tags, notification taps and alarm broadcasts that reach the app while it is open.
 */
public class MainActivity extends AppCompatActivity implements NfcListener {
    /**
     * Request code for the location permission request; onRequestPermissionsResult matches it to
     * retry getCurrentLocation in the foreground.
     */
    private static final int REQUEST_LOCATION = 300;

    /**
     * Public statics, so they are shared by the whole process rather than held per activity;
     * onCreate sets the adapter and handleIntent replaces the tag on every discovery.
     */
    public static NfcAdapter nfcAdapter;
    public static Tag currentTag;
    /**
     * True only between onResume and onPause; being static, it is one flag for the process,
     * whatever MainActivity instance set it last.
     */
    private static boolean activityVisible = false;

    WebView webView;
    CardView cardViewOverlay;
    EupWebChromeClient eupWebChromeClient;
    VersionUpdateEnforcer versionUpdateEnforcer;
    /**
     * The alarm dialog last shown, kept so a new alarm or a close_alarm broadcast can dismiss it.
     */
    AlertDialog alarmDialog;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Registered only while resumed, so broadcasts sent while the activity is in the background
     * never reach it.
     */
    private final BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            // Any other type is ignored, and close_alarm before any dialog was shown does nothing.
            if ("distance_warning".equals(type)) {
                showAlarmDialog(intent.getStringExtra("title"), intent.getStringExtra("content"));
            } else if ("close_alarm".equals(type) && alarmDialog != null) {
                alarmDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        cardViewOverlay = findViewById(R.id.cardViewOverlay);
        ImageView slogan = findViewById(R.id.imageViewSlogan);
        // The slogan image is looked up by key in DetectLanguage's map; the overlay holding it
        // covers the WebView until a page finishes loading.
        slogan.setImageResource(new DetectLanguage().getOverlayImage().get("slogan"));

        webView = findViewById(R.id.webview);
        // Scripts and DOM storage are enabled so the page can run, keep local storage and call the
        // bridge, which page scripts see as Android.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new SendToJS(this, this), "Android");
        eupWebChromeClient = new EupWebChromeClient(this);
        webView.setWebChromeClient(eupWebChromeClient.getWebChromeClient());
        // onPageFinished runs for every load, so later navigations just hide the already hidden
        // overlay again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                cardViewOverlay.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(BuildConfig.SERVER_URL);

        BadgeManager.restoreBadgeCount(this);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        new NfcService().setNfcListener(this);
        versionUpdateEnforcer = new VersionUpdateEnforcer(this);
        versionUpdateEnforcer.enforceMinimumVersion(BuildConfig.API_HOSTNAME);
        // Runs last so the NFC listener is already registered when a launch tag is read and the
        // WebView exists when a launch url is loaded; such a url replaces the SERVER_URL load
        // started above.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent rather than the one that first launched
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A discovered tag is kept and read, a notification's url is loaded, and an alarm
     * notification's title and content are shown in the alarm dialog.
     */
    private void handleIntent(Intent intent) {
        // Checked in this order: a tag intent wins even if it carries extras, and an intent with a
        // url never opens the alarm dialog even if it also has notificationId.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            currentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // A JSONException while reading is only printed, not passed to the page.
            try {
                NfcService.readFromTag();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (intent.getStringExtra("url") != null) {
            webView.loadUrl(intent.getStringExtra("url"));
        } else if (intent.hasExtra("notificationId")) {
            showAlarmDialog(intent.getStringExtra("title"), intent.getStringExtra("content"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        // Paired with the unregister in onPause, so the receiver is registered exactly once per
        // resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(activityReceiver, new IntentFilter("Activity_Broadcast"));
    }

    @Override
    protected void onPause() {
        // Cleared first so the activity counts as hidden as soon as it starts leaving the
        // foreground.
        activityVisible = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activityReceiver);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so results of activities started by the chrome client reach it.
        eupWebChromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is fine location for REQUEST_LOCATION and write
        // access for storage; an empty array from a cancelled request or a denial does nothing.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == PermissionUtils.REQUEST_STORAGE) {
            FileUtils.reConvertBase64StringToFileAndStore(this);
        } else if (requestCode == REQUEST_LOCATION) {
            // Called with true again, so if location is now off the user is told.
            getCurrentLocation(true);
        }
    }

    /**
     * Hands a string to the page the way the web app receives it.
     */
    private void sendToPage(String data) {
        // WebView must be touched on the UI thread, and callers such as bridge and NFC callbacks
        // may be elsewhere; the data sits between single quotes, so {"Lat":1.5,"Long":2.5} becomes
        // javascript:webView_connect.receiveString('{"Lat":1.5,"Long":2.5}').
        runOnUiThread(() -> webView.loadUrl("javascript:webView_connect.receiveString('" + data + "')"));
    }

    @Override
    public void onTagRead(JSONObject jsonObject) {
        sendToPage(jsonObject.toString());
    }

    /**
     * Reads and writes share one channel, so the page tells them apart only by the JSON content.
     */
    @Override
    public void onTagWritten(JSONObject jsonObject) {
        sendToPage(jsonObject.toString());
    }

    /**
     * Puts the device location into GlobalData and hands it to the page. Missing permission is
     * asked for and location turned off is told only when the page asks in the foreground.
     */
    public void getCurrentLocation(boolean foreground) {
        // Runs on the UI thread because permission requests and dialogs need the activity, and
        // calls from the page arrive off it.
        runOnUiThread(() -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // A background call without permission returns silently; a foreground call asks,
                // and the permission result calls back here with true once granted.
                if (foreground) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
                }
                return;
            }
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
                if (foreground) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.location_service_not_enabled)
                            .setMessage(R.string.please_turnon_location)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                return;
            }
            // Only last known locations are used, GPS before network; when neither has one,
            // nothing is stored or sent and no new location is requested.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) return;
            // The coordinates are stored before the JSON is built, so they stay in GlobalData even
            // if building fails.
            GlobalData.Lat = location.getLatitude();
            GlobalData.Long = location.getLongitude();
            try {
                JSONObject json = new JSONObject();
                json.put("Lat", GlobalData.Lat);
                json.put("Long", GlobalData.Long);
                sendToPage(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Offers the store page of appId; a forced update can't be put off.
     */
    public void showRequireUpgradeApp(boolean force, String appId) {
        runOnUiThread(() -> {
            View view = getLayoutInflater().inflate(R.layout.update_dialog, null);
            // A forced dialog ignores back and outside taps and hides its cancel button, leaving
            // the update button as its only control.
            AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(!force).create();
            Button cancel = view.findViewById(R.id.btn_cancel);
            if (force) {
                ((TextView) view.findViewById(R.id.text)).setText(R.string.notify_update_app);
                cancel.setVisibility(View.GONE);
            }
            cancel.setOnClickListener(v -> dialog.dismiss());
            view.findViewById(R.id.btn_update).setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
                }
            });
            dialog.show();
        });
    }

    public void logUserCrashlytics() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // String.valueOf turns each GlobalData value into text whatever type it has, as
        // Crashlytics keys here take strings.
        crashlytics.setUserId(String.valueOf(GlobalData.getCust_ID()));
        crashlytics.setCustomKey("Cust_Name", String.valueOf(GlobalData.getCust_Name()));
        crashlytics.setCustomKey("Team_ID", String.valueOf(GlobalData.getTeam_ID()));
        crashlytics.setCustomKey("Web_Version", String.valueOf(GlobalData.getWeb_Version()));
    }

    public void saveSetting(String options) {
        // apply saves in the background without blocking the caller.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Options", options).apply();
    }

    /**
     * The distance alarm; its button stops the alarm service.
     */
    private void showAlarmDialog(String title, String content) {
        // An open dialog is closed first, so only one alarm dialog shows and alarmDialog always
        // refers to it.
        if (alarmDialog != null) alarmDialog.dismiss();
        View view = getLayoutInflater().inflate(R.layout.one_button_dialog, null);
        ((TextView) view.findViewById(R.id.one_button_dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.one_button_dialog_content)).setText(content);
        // Not cancelable, so back can't hide the alarm; only its button or a close_alarm broadcast
        // closes it.
        alarmDialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        view.findViewById(R.id.one_button_dialog_btn_ok).setOnClickListener(v -> {
            startService(new Intent(this, NotificationSoundService.class).setAction("music.action.stop"));
            alarmDialog.dismiss();
        });
        alarmDialog.show();
    }
}
