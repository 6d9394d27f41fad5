/*
 * Feeds data messages straight into MyFirebaseMessagingService.onMessageReceived and checks what
 * follows: notifications and their tap intents, badge counts, acknowledgements posted to the push
 * server, the distance alarm's service and dialog, abnormal-status alerts filtered by saved
 * options, and plain-text messages. A local HTTP server records the acknowledgements, and a URL
 * handler installed once per JVM sends https requests for the push host to it while failing all
 * others. Each test first resets the static state the service and activity share, so nothing
 * carries over between tests, and runs queued main-thread work after each message before
 * asserting.
 */
package com.belmevex.vn;

import static com.belmevex.vn.TestSupport.bridge;
import static com.belmevex.vn.TestSupport.lastPageUrl;
import static com.belmevex.vn.TestSupport.startMain;
import static com.belmevex.vn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.belmevex.vn.activities.BonusPointActivity;
import com.belmevex.vn.activities.Gcmtest;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;
import com.belmevex.vn.service.MyFirebaseMessagingService;
import com.belmevex.vn.service.NotificationSoundService;
import com.belmevex.vn.utils.BadgeManager;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push messages from onMessageReceived on, as FCM hands them to the app's service. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest {
    /**
     * Option keys for every alert kind; options() gives each one Ring and Window settings, so only
     * the chosen kinds ring or open a window.
     */
    private static final String[] KINDS = {"SpeedDefSetting", "StaylongMinSetting", "TemperatureSetting", "Fence_ErrorSetting",
            "ImproperStaySetting", "DrivingTimeSetting", "LostContactSetting", "PowerOffSetting", "FuelPourWithdrawSetting",
            "LostSignalCamera", "LostTemperature", "OpenDoorTime", "LostAccSetting"};
    /** The acknowledgements that reached the push server, which a test server on this machine plays. */
    private static final List<String> acknowledged = new CopyOnWriteArrayList<>();

    static {
        try {
            // Port 0 lets the system pick a free port, read back below, so no fixed port is
            // needed.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/Login_SOAP/fcm-notification/response", exchange -> {
                // Each request body is stored whole as text, and the tests parse it as JSON.
                acknowledged.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
            int port = server.getAddress().getPort();
            // The service posts to its fixed push server; here that host is this machine.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Any other https host fails, so no request leaves this machine; the path is
                    // kept when rerouting, so the server's context must match the path the service
                    // posts to.
                    if (!"tracking.example".equals(url.getHost())) throw new IOException("no network here");
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        } catch (IOException e) {
            // A setup failure fails the class load, so no test runs without the server.
            throw new IllegalStateException(e);
        }
    }

    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void freshProcess() {
        // Static fields outlive each test in the same JVM, so the visibility flag, the sound
        // service's state field, GlobalData's alert list and its clear flag are reset here.
        ReflectionHelpers.setStaticField(MainActivity.class, "activityVisible", false);
        ReflectionHelpers.setStaticField(NotificationSoundService.class, "sStateService", 0);
        GlobalData.setUnusualPaperForGcm(new ArrayList<>());
        GlobalData.setGcmMsgClear(false);
        acknowledged.clear();
        // Gives every media source a one-second length and no preparation delay so the alarm sound
        // can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are key, value pairs taken two at a time; an odd count would run past the end
        // of the array and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(message.build());
        // Runs whatever the service posted to the main thread, such as dialogs and broadcasts,
        // before the asserts look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notificationTitled(String title) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Returns the first notification with this title, or null when none has it.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) return notification;
        }
        return null;
    }

    private static String at(Date date) {
        // Formats the creation time the service is sent, such as 2020-01-02 03:04:05 for a date
        // with those parts.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    @Test
    public void newTokenIsWhatGetDataGivesThePage() throws Exception {
        // A token given to onNewToken before the activity starts is what getData returns under
        // Token.
        service.onNewToken("token-42");
        assertEquals("token-42", new JSONObject(bridge(startMain(new Intent(Intent.ACTION_MAIN))).getData()).getString("Token"));
    }

    @Test
    public void notificationTapOpensMainActivityOnItsUrl() {
        receive("type", "notification", "title", "News", "body", "Read me", "url", "https://login.example/news");
        Notification notification = notificationTitled("News");
        assertEquals("Read me", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The tap starts MainActivity, whose handleIntent loads the url extra; an activity already
        // open does the same through onNewIntent.
        assertEquals("https://login.example/news", lastPageUrl(startMain(tap)));
        MainActivity open = startMain(new Intent(Intent.ACTION_MAIN));
        open.onNewIntent(new Intent(tap).putExtra("url", "https://login.example/other"));
        assertEquals("https://login.example/other", lastPageUrl(open));
    }

    @Test
    public void eventsAreAcknowledgedShownOnceAndCounted() throws Exception {
        // The first event shows its notification, sets the badge to the count and posts an
        // acknowledgement with event and device ids; waitFor is needed because that post completes
        // off the test thread.
        receive("type", "notificationevent", "title", "Door open", "body", "Truck 7", "device_id", "D7", "event_id", "E1",
                "created_time", at(new Date()), "count", "4");
        assertEquals("Truck 7", notificationTitled("Door open").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(4, BadgeManager.getBadgeCount(service));
        waitFor(() -> acknowledged.size() == 1);
        JSONObject ack = new JSONObject(acknowledged.get(0));
        assertEquals("E1", ack.getString("eventID"));
        assertEquals("D7", ack.getString("deviceID"));
        assertEquals("ok", ack.getString("isReceived"));

        int shown = shadowOf(notifications).size();
        // A second event with the same title and the type in other letter case adds no new
        // notification, but still updates the badge and is acknowledged.
        receive("type", "NotificationEvent", "title", "Door open", "body", "again", "created_time", at(new Date()), "count", "5");
        assertEquals(shown, shadowOf(notifications).size());
        assertEquals(5, BadgeManager.getBadgeCount(service));
        waitFor(() -> acknowledged.size() == 2);
        assertEquals(2, acknowledged.size());
    }

    @Test
    public void eachEventNotificationTapOpensTheApp() throws Exception {
        receive("type", "notificationevent", "title", "Fuel low", "body", "Truck 8", "created_time", at(new Date()));
        receive("type", "notificationevent", "title", "Door shut", "body", "Truck 9", "created_time", at(new Date()));
        // Sending both content intents must start MainActivity twice, once per event notification.
        notificationTitled("Fuel low").contentIntent.send();
        notificationTitled("Door shut").contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testEventsAreOnlyAcknowledgedAndCountEventsOnlyBadge() throws Exception {
        // A test event is only acknowledged, its body carrying a version field, and a count event
        // only sets the badge; neither posts any notification.
        receive("type", "notificationevent_test", "title", "Ping", "event_id", "T1");
        waitFor(() -> acknowledged.size() == 1);
        assertEquals("77", new JSONObject(acknowledged.get(0)).getString("version"));
        receive("type", "notificationevent_count", "count", "9");
        assertEquals(9, BadgeManager.getBadgeCount(service));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void yesterdaysEventsAreMergedAfterTwoMinutes() throws Exception {
        // An event created a day earlier is not shown on its own; within the 150-second wait one
        // summary notification with id 999 appears, using the unread text for a single event.
        Date yesterday = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);
        receive("type", "notificationevent", "title", "Late " + yesterday.getTime(), "body", "old", "created_time", at(yesterday));
        assertNull(notificationTitled("Late " + yesterday.getTime()));
        long deadline = System.currentTimeMillis() + 150_000;
        while (shadowOf(notifications).getNotification(999) == null && System.currentTimeMillis() < deadline) Thread.sleep(500);
        Notification merged = shadowOf(notifications).getNotification(999);
        assertEquals(service.getString(R.string.notification_unread_content, 1), merged.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void distanceWarningStartsTheAlarmAndThenAddsNotifications() {
        receive("type", "distance_warning", "title", "Too close", "content", "Truck 1 near Truck 2");
        // The first warning starts the sound service with the start action; the service's
        // foreground notification carries the title and a Dismiss action, and it plays the alarm
        // sound.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("music.action.start", start.getAction());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        NotificationSoundService alarm = Robolectric.buildService(NotificationSoundService.class, start).create().startCommand(0, 1).get();
        Notification foreground = shadowOf(alarm).getLastForegroundNotification();
        assertEquals("Too close", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Dismiss", foreground.actions[0].title.toString());
        assertEquals(R.raw.alarm_sound, players.get(0).getSourceResId());
        assertTrue(players.get(0).isReallyPlaying());

        // While the alarm is running, another warning only asks the service to add a notification;
        // the stop action then clears every notification and stops playback.
        receive("type", "distance_warning", "title", "Too close", "content", "Truck 3 near Truck 4");
        assertEquals("music.action.add_notification", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        alarm.onStartCommand(new Intent(alarm, NotificationSoundService.class).setAction("music.action.stop"), 0, 2);
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(players.get(0).isReallyPlaying());
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void visibleAppShowsTheAlarmDialogWhoseButtonStopsTheAlarm() {
        MainActivity activity = startMain(new Intent(Intent.ACTION_MAIN));
        receive("type", "distance_warning", "title", "Too close", "content", "Truck 5 near Truck 6");
        // Started services are cleared so the next one seen is the one the dialog button starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Truck 5 near Truck 6", dialogText(dialog, R.id.one_button_dialog_content));
        dialog.findViewById(R.id.one_button_dialog_btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("music.action.stop", shadowOf(activity).getNextStartedService().getAction());

        // With the activity visible, a new alarm shows a new dialog; the foreground notification's
        // Dismiss action closes it once the main looper runs, and its tap intent reopens the
        // activity with the alarm title in the dialog.
        receive("type", "distance_warning", "title", "Too close", "content", "Truck 7 near Truck 8");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        NotificationSoundService alarm = Robolectric.buildService(NotificationSoundService.class, start).create().startCommand(0, 1).get();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second.isShowing());
        Notification foreground = shadowOf(alarm).getLastForegroundNotification();
        Intent dismiss = shadowOf(foreground.actions[0].actionIntent).getSavedIntent();
        alarm.onStartCommand(dismiss, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());

        startMain(shadowOf(foreground.contentIntent).getSavedIntent());
        assertEquals("Too close", dialogText(ShadowDialog.getLatestDialog(), R.id.one_button_dialog_title));
    }

    /**
     * Sets Ring true only for ring and Window true only for window, puts the options into
     * GlobalData and saves them under Options as saveSetting does; options(PowerOffSetting,
     * PowerOffSetting) leaves every other kind silent and windowless.
     */
    private static String options(String ring, String window) throws Exception {
        JSONObject options = new JSONObject();
        for (String kind : KINDS) {
            options.put(kind, new JSONObject().put("Ring", kind.equals(ring)).put("Window", kind.equals(window)));
        }
        GlobalData.setOptions(options);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("Options", options.toString()).commit();
        return options.toString();
    }

    private void receiveAlert(String status, String info) {
        // The message is JSON whose result field holds a JSON array encoded as a string, hence the
        // doubled escaping; the array has one entry with the given status and info.
        receive("message", "{\"result\":\"[{\\\"Car_Driver\\\":\\\"Ann\\\",\\\"Car_Number\\\":\\\"51C\\\",\\\"Log_DTime\\\":\\\"2026-12-18 08:30:00\\\","
                + "\\\"Car_Unicode\\\":\\\"U1\\\",\\\"Car_Status\\\":\\\"" + status + "\\\",\\\"Car_StatusInfo\\\":\\\"" + info + "\\\"}]\"}");
    }

    private String alertText(int id) {
        // Alert notifications use id 0 with a custom view; applying it inflates the layout so its
        // text can be read.
        Notification notification = shadowOf(notifications).getNotification(0);
        View view = notification.contentView.apply(service, new FrameLayout(service));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void abnormalAlertShowsTheCustomNotificationAndTheAlertScreen() throws Exception {
        options("SpeedDefSetting", "SpeedDefSetting");
        // Status 1 becomes the speed title and number; with the speed kind set to ring and window
        // it posts the custom notification counting one alert and opens Gcmtest.
        receiveAlert("1", "95");
        UnusualPaperForGcm entry = GlobalData.getUnusualPaperForGcm().get(0);
        assertEquals(service.getString(R.string.Speed), entry.getTitle());
        assertEquals("Ann, 51C", entry.getDriver());
        assertEquals(service.getString(R.string.speed) + ":95", entry.getNumber());
        assertEquals(R.layout.test2, shadowOf(notifications).getNotification(0).contentView.getLayoutId());
        assertEquals(service.getString(R.string.Speed) + " Ann, 51C 08:30:00\n", alertText(R.id.text));
        assertEquals("1", alertText(R.id.Buttonnumber));
        assertEquals(Gcmtest.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedOptionsDecideRingAndWindow() throws Exception {
        // With only the power-off kind enabled, a speed alert posts nothing and opens nothing, yet
        // is still kept in GlobalData's list, as the count of two below shows.
        options("PowerOffSetting", "PowerOffSetting");
        receiveAlert("1", "95");
        assertNull(shadowOf(notifications).getNotification(0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A fuel alert still posts the alert notification, now counting two entries, without
        // opening a window.
        receiveAlert("10", "20 L");
        assertEquals(2, GlobalData.getUnusualPaperForGcm().size());
        assertEquals(service.getString(R.string.fuel_pour), GlobalData.getUnusualPaperForGcm().get(1).getTitle());
        assertNotNull(shadowOf(notifications).getNotification(0));
        assertEquals("2", alertText(R.id.Buttonnumber));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Once MainActivity is visible, a further alert opens no screen.
        startMain(new Intent(Intent.ACTION_MAIN));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        receiveAlert("13", "off");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void plainTextOpensTheBonusPage() {
        // A message that isn't JSON is shown as plain text whose tap opens BonusPointActivity; the
        // loop keeps the last notification listed.
        receive("message", "Earn double points this week");
        Notification notification = null;
        for (Notification each : shadowOf(notifications).getAllNotifications()) notification = each;
        assertEquals("Earn double points this week", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BonusPointActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
