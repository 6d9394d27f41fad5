/*
 * Sends each page action through the bridge by building the JSON the page would send and passing
 * it to listenAction. Each test then checks the effect on GlobalData, preferences, started
 * intents, dialogs, toasts, notifications, media players or files. start() gives every test a
 * freshly started MainActivity and its SendToJS bridge. Download tests install TestSupport's
 * MediaStoreProvider, and work on other threads is polled with waitFor.
 */
package com.belmevex.vn;

import static com.belmevex.vn.TestSupport.bridge;
import static com.belmevex.vn.TestSupport.lastPageUrl;
import static com.belmevex.vn.TestSupport.startMain;
import static com.belmevex.vn.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.belmevex.vn.data.LanguageManager;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.utils.BadgeManager;
import com.belmevex.vn.utils.PermissionUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The page's calls into the app, through the "Android" interface that MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private MainActivity activity;
    private SendToJS bridge;

    @Before
    public void start() {
        // A device's public directories lie under its external storage, as FileProvider expects;
        // FileProvider's roots are kept statically, and each test has a storage of its own.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = startMain(new Intent(Intent.ACTION_MAIN));
        bridge = bridge(activity);
    }

    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) throws Exception {
        // toRealPath resolves symlinks so the path can match the targets that /proc/self/fd links
        // point to. This needs a Linux /proc.
        Path path = file.toPath().toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    // A descriptor that closes or can't be read while listing counts as not
                    // matching.
                    return false;
                }
            });
        }
    }

    private void call(String action, String data) {
        // `data` is pasted in raw, so callers pass JSON text: an object, a quoted string, a
        // boolean or null.
        bridge.listenAction("{\"action\":\"" + action + "\",\"data\":" + data + "}");
    }

    @Test
    public void loginKeepsTheUserAndReportsItToCrashReporting() {
        call("login", "{\"Team_ID\":\"T1\",\"Cust_ID\":\"C1\",\"Cust_IMID\":\"M1\",\"Cust_Name\":\"Ann\",\"Web_Version\":\"3\"}");
        assertEquals("T1", GlobalData.getTeam_ID());
        assertEquals("C1", GlobalData.getCust_ID());
        assertEquals("M1", GlobalData.getCust_IMID());
        assertEquals("Ann", GlobalData.getCust_Name());
        assertEquals("3", GlobalData.getWeb_Version());
        List<String> reported = new ArrayList<>();
        // The test expects the user report as key=value log lines under the FirebaseCrashlytics
        // tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseCrashlytics")) reported.add(item.msg);
        assertTrue(reported.contains("userId=C1"));
        assertTrue(reported.contains("Cust_Name=Ann"));
    }

    @Test
    public void carStatusOpensGoogleMapsWithDirectionsOrSearch() {
        // GISX holds longitude and GISY latitude, so the URL swaps them. Origin comes from
        // LogStart (10.1,106.1), destination from Log (10.2,106.2), and the waypoints are joined
        // by `|` as 2,1|4,3.
        call("CarStatus", "{\"LogStart_GISX\":106.1,\"LogStart_GISY\":10.1,\"Log_GISX\":106.2,\"Log_GISY\":10.2,"
                + "\"waypoints\":[{\"GISX\":1,\"GISY\":2},{\"GISX\":3,\"GISY\":4}]}");
        Intent directions = shadowOf(activity).getNextStartedActivity();
        // The package is set, so the intent goes straight to the maps app rather than a chooser.
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=10.1,106.1&destination=10.2,106.2&travelmode=driving&waypoints=2,1|4,3",
                directions.getDataString());

        // With isDirection false and no start point, the expected URL is a search on the
        // destination alone.
        call("CarStatus", "{\"Log_GISX\":106.2,\"Log_GISY\":10.2,\"isDirection\":false}");
        assertEquals("https://www.google.com/maps/search/?api=1&query=10.2,106.2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void abnormalNotificationOptionsAreSavedForThePushService() throws Exception {
        call("AbnormalNotification", "{\"SpeedDefSetting\":{\"Ring\":true,\"Window\":false}}");
        // Stored as JSON text under "Options" in the default preferences; GlobalData is expected
        // to hold the same text.
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString("Options", "");
        assertTrue(new JSONObject(saved).getJSONObject("SpeedDefSetting").getBoolean("Ring"));
        assertEquals(saved, GlobalData.getOptions().toString());
    }

    @Test
    public void currentLocationGoesToGlobalDataAndThePage() {
        // Permission, an enabled location setting and a last known GPS fix together let the
        // location be read at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(10.5);
        location.setLongitude(106.5);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        call("GetCurrentLocation", "true");
        assertEquals(10.5, GlobalData.Lat, 0);
        assertEquals(106.5, GlobalData.Long, 0);
        // The result reaches the page as a javascript: URL that passes {"Lat","Long"} JSON to
        // webView_connect.receiveString.
        assertEquals("javascript:webView_connect.receiveString('{\"Lat\":10.5,\"Long\":106.5}')", lastPageUrl(activity));
    }

    @Test
    public void locationOffOrNotPermittedIsToldOnlyInTheForeground() {
        // Without the permission, the call asks for ACCESS_FINE_LOCATION.
        call("GetCurrentLocation", "true");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // With location off and data false, no dialog is expected; with true, a dialog asking to
        // turn location on.
        call("GetCurrentLocation", "false");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        call("GetCurrentLocation", "true");
        assertEquals(activity.getString(R.string.please_turnon_location),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void updateLanguageTakesKnownNamesOnly() {
        call("update_language", "\"VN\"");
        assertEquals(LanguageManager.LanguageType.VN, LanguageManager.getCurrentLanguage());
        // An unknown name leaves the language unchanged, and the Vietnamese text for "Dismiss"
        // confirms the switch took effect.
        call("update_language", "\"XX\"");
        assertEquals(LanguageManager.LanguageType.VN, LanguageManager.getCurrentLanguage());
        assertEquals("Bỏ qua", LanguageManager.get("Dismiss"));
        // The language is read through static calls, so the test switches back to ENU for the
        // tests that follow.
        call("update_language", "\"ENU\"");
    }

    private AlertDialog versionDialog(String version) {
        // Reset so that a call showing no dialog returns null rather than an earlier test's
        // dialog.
        ShadowAlertDialog.reset();
        // The Provider 2 entry carries Version 99 and UpdateType 1, yet Version 77 below yields no
        // dialog. So only the Provider 1 entry with this AppID is expected to count.
        call("version", "{\"App_Version\":[{\"Provider\":2,\"Version\":99,\"UpdateType\":1},"
                + "{\"Provider\":1,\"AppID\":\"com.belmevex.vn\"," + version + "}]}");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionOffersTheStorePage() {
        // 78 is above our version, 77 as reported by getData, so an optional dialog appears with
        // Cancel visible.
        AlertDialog dialog = versionDialog("\"Version\":78");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        dialog.findViewById(R.id.btn_update).performClick();
        assertEquals("market://details?id=com.belmevex.vn", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void versionRulesDecideWhetherTheUpdateIsForced() {
        // Traced: 77 gives nothing; 78 with UpdateType 2 gives nothing; 79 with MinVersion 78 is
        // forced, with Cancel gone and the update text. 78 with UpdateType 1 is forced; 79 with
        // MinVersion 77 stays optional, since 77 is not below the minimum.
        assertNull(versionDialog("\"Version\":77"));
        assertNull(versionDialog("\"Version\":78,\"UpdateType\":2"));
        AlertDialog byMinimum = versionDialog("\"Version\":79,\"MinVersion\":78");
        assertEquals(View.GONE, byMinimum.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(activity.getString(R.string.notify_update_app), ((TextView) byMinimum.findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, versionDialog("\"Version\":78,\"UpdateType\":1").findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.VISIBLE, versionDialog("\"Version\":79,\"MinVersion\":77").findViewById(R.id.btn_cancel).getVisibility());
    }

    @Test
    public void downloadFileSavesIntoDownloadsWithANotificationThatOpensIt() throws Exception {
        TestSupport.MediaStoreProvider.install();
        String base64 = Base64.encodeToString("a,b\n1,2".getBytes(), Base64.NO_WRAP);
        // The data-URL prefix names an Excel MIME type, while `type` asks for xlsx.
        call("DownloadFile", "{\"fileName\":\"my report\",\"type\":\"xlsx\",\"base64Data\":\"data:application/vnd.ms-excel;base64," + base64 + "\"}");

        File saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()[0];
        // A digit prefix and underscore are expected, the space becomes an underscore, and the
        // extension comes from `type`.
        assertTrue(saved.getName().matches("\\d+_my_report\\.xlsx"));
        assertEquals("a,b\n1,2", new String(Files.readAllBytes(saved.toPath())));
        // The saved file must be closed once the call returns.
        assertFalse(isOpen(saved));
        assertEquals(activity.getString(R.string.file_download) + " " + saved.getName() + "!", ShadowToast.getTextOfLatestToast());
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("content://com.belmevex.vn.provider/external_files/Download/" + saved.getName(), open.getDataString());
        // The notification opens a FileProvider URI under external_files/Download with the xlsx
        // MIME type, not the one from the data URL.
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", open.getType());
    }

    @Test
    public void downloadTypesAndNamesFollowTheExcelRules() throws Exception {
        TestSupport.MediaStoreProvider.install();
        String base64 = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        // "a.XLS" keeps its extension as given, "b" gains .xls from type excel, "c" with no type
        // stays bare despite the image data URL, and "d.jpg" does not get .jpg twice.
        call("DownloadFile", "{\"fileName\":\"a.XLS\",\"type\":\"excel\",\"base64Data\":\"" + base64 + "\"}");
        call("DownloadFile", "{\"fileName\":\"b\",\"type\":\"excel\",\"base64Data\":\"" + base64 + "\"}");
        call("DownloadFile", "{\"fileName\":\"c\",\"base64Data\":\"data:image/jpeg;base64," + base64 + "\"}");
        call("DownloadFile", "{\"fileName\":\"d.jpg\",\"type\":\"jpg\",\"base64Data\":\"data:image/jpeg;base64," + base64 + "\"}");
        List<String> names = new ArrayList<>();
        for (File file : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()) {
            names.add(file.getName().replaceFirst("^\\d+_", ""));
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        }
        // listFiles gives no set order, so the names are sorted before comparing.
        names.sort(null);
        assertEquals(List.of("a.XLS", "b.xls", "c", "d.jpg"), names);
    }

    @Test
    public void downloadWithoutStoragePermissionIsReplayedOnceGranted() throws Exception {
        // Lowering the reported SDK to P sends the download down the path that asks for storage
        // permission, as the request code checked below shows.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Made first so listFiles returns an empty array rather than null.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            call("DownloadFile", "{\"fileName\":\"later.txt\",\"type\":\"txt\",\"base64Data\":\"" + Base64.encodeToString("x".getBytes(), Base64.NO_WRAP) + "\"}");
            assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles().length);
            assertEquals(PermissionUtils.REQUEST_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Robolectric does not deliver permission results, so the result is passed to the
            // activity by hand; the held download is then written exactly once.
            activity.onRequestPermissionsResult(PermissionUtils.REQUEST_STORAGE,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
            assertEquals(1, files.length);
            assertEquals("x", new String(Files.readAllBytes(files[0].toPath())));
            assertFalse(isOpen(files[0]));
        } finally {
            // SDK_INT is static and outlives the test, so it is set back to 35 even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void downloadVideoSavesToTheGalleryOrToastsTheFailure() throws Exception {
        TestSupport.MediaStoreProvider store = TestSupport.MediaStoreProvider.install();
        byte[] video = new byte[5000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            // The clip is sent with a fixed length of 5000 bytes.
            exchange.sendResponseHeaders(200, video.length);
            exchange.getResponseBody().write(video);
            exchange.close();
        });
        server.createContext("/cut.mp4", exchange -> {
            // Length 0 means chunked. After 1000 bytes the handler throws, so the client sees the
            // stream end early.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(video, 0, 1000);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.start();
        try {
            call("DownloadVideo", "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4\",\"filetype\":\"mp4\",\"successMsg\":\"Saved\"}");
            // The download runs on another thread, so the wait lasts until the toast shows and the
            // stored file reaches its full length.
            waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()) && !store.files.isEmpty() && store.files.get(0).length() == video.length);
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
            assertEquals(video.length, store.files.get(0).length());
            File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            // DCIM/Camera must end up with no files, so the video is kept only in the media
            // store's file.
            waitFor(() -> camera.listFiles().length == 0);
            assertEquals(0, camera.listFiles().length);

            call("DownloadVideo", "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/cut.mp4\",\"filetype\":\"mp4\",\"successMsg\":\"Saved\"}");
            // The failure is expected as a toast carrying the exception text.
            waitFor(() -> ShadowToast.getTextOfLatestToast().contains("Premature EOF"));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Premature EOF"));
            assertEquals(0, camera.listFiles().length);
        } finally {
            server.stop(0);
        }

        // With the server stopped and no filetype, the connection failure is also expected as a
        // toast.
        call("DownloadVideo", "{\"url\":\"http://127.0.0.1:" + TestSupport.closedPort() + "/clip.mp4\",\"successMsg\":\"Saved\"}");
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("ConnectException"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));
    }

    @Test
    public void exitAppClosesTheApp() {
        call("exitApp", "null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsoundPlaysTheEventsSound() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source gets a 100 ms duration, so ShadowMediaPlayer accepts any resource. The
        // create listener collects each player the app makes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        call("playsound", "\"4\"");
        call("playsound", "\"99\"");
        call("playsound", "\"13\"");
        // "99" is expected to make no player, so only the players for "4" and "13" exist.
        assertEquals(2, players.size());
        assertEquals(R.raw.over_speed, players.get(0).getSourceResId());
        assertEquals(R.raw.ab_fence, players.get(1).getSourceResId());
        assertTrue(players.get(1).isReallyPlaying());
    }

    @Test
    public void getDataAndBadgeCount() throws Exception {
        GlobalData.setGcmToken("token-1");
        JSONObject data = new JSONObject(bridge.getData());
        assertEquals("Android", data.getString("PhoneType"));
        assertEquals("token-1", data.getString("Token"));
        assertEquals("77", data.getString("Version"));
        assertEquals("com.belmevex.vn", data.getString("BundleId"));

        // A negative count is expected to be stored as 0.
        bridge.setAppBadgeCount(150);
        assertEquals(150, BadgeManager.getBadgeCount(activity));
        bridge.setAppBadgeCount(-1);
        assertEquals(0, BadgeManager.getBadgeCount(activity));
    }
}
