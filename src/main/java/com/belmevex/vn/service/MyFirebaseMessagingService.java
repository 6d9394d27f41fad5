package com.belmevex.vn.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.activities.BonusPointActivity;
import com.belmevex.vn.activities.Gcmtest;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.NotificationEventData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;
import com.belmevex.vn.utils.BadgeManager;
import com.belmevex.vn.utils.EupUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    private static final String TAG = "FCM Service";
    /**
     * Kept outside the 1..50 range that showSingleNotification cycles through, so a new yesterday
     * summary replaces only the previous summary and never a single event notification.
     */
    private static final int MERGED_NOTIFICATION_ID = 999; // ID cố định cho thông báo gộp
    /**
     * Last ID used by showSingleNotification. It is advanced before each post and cycles 2, 3, …,
     * 50, 1, so the fifty-first event replaces the oldest one still shown. It is static, so the
     * cycle carries on across service instances within one process.
     */
    private static int notificationCounter = 1;
    /**
     * Key and file name for the JSON array of recent event titles, which saveNotificationTitle
     * writes and isDuplicated reads.
     */
    private static final String KEY_NOTIFICATION_TITLES = "notification_titles";
    private static final String PREFERENCES_NAME = "notification_prefs";
    private static Queue<String> notificationTitleQueue = new LinkedList<>();
    /**
     * Count of yesterday's events last shown in the merged summary. Only the delayed thread in
     * showNotificationEvent writes it.
     */
    private static int precount = 0;
    /**
     * Events waiting to be shown. Today's entries are removed right after posting, while
     * yesterday's stay until the delayed thread removes them. The list belongs to this service
     * instance, so its entries do not carry over to a new instance. It is safe to change from the
     * delayed thread while a new push adds to it or walks it.
     */
    private List<NotificationEventData> notificationDataList = new CopyOnWriteArrayList<>();


    /**
     * Entry point for every push. The text and sound come first, then the optional data fields,
     * and the presence of "type" decides between the typed switch and the untyped abnormality or
     * plain-text path.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Context context = getApplicationContext();
        Log.e(TAG, "RemoteMessage: " + remoteMessage);

        Log.e(TAG, "From: " + remoteMessage.getFrom());
        String msg;
        String sound;
        // The notification payload takes priority. For data-only messages the text comes from
        // "message", falls back to "body", and stays null when neither is set.
        if (remoteMessage.getNotification() != null)
        {
            Log.e(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
            msg = remoteMessage.getNotification().getBody();
            sound = remoteMessage.getNotification().getSound();
        }
        else
        {
            if (remoteMessage.getData().get("message") != null)
            {
                Log.e(TAG, "Notification Message Body: " + remoteMessage.getData().get("message"));
                msg = remoteMessage.getData().get("message");

            }
            else
            {
                Log.e(TAG, "Notification Message Body: " + remoteMessage.getData().get("body"));
                msg = remoteMessage.getData().get("body");
            }
            // A missing data sound becomes an empty string rather than null, and that value is
            // later passed to GlobalData.getSound.
            sound = Objects.toString(remoteMessage.getData().get("sound"), "");
        }
        // title and content default to empty strings, so isDuplicated, saveNotificationTitle and
        // the sound service always receive a non-null title.
        String content = "";
        String title = "";
        Map<String, String> data = remoteMessage.getData();
        if (data.get("content") != null)
        {
            content = data.get("content");
            Log.e(TAG, "Notification content: " + content);
        }

        if (data.get("title") != null)
        {
            title = data.get("title");
            Log.e(TAG, "Notification Title: " + title);
        }

        // Only messages with a "type" key enter the switch. The value is lowercased first, so
        // "NotificationEvent" and "notificationevent" take the same case.
        if (data.containsKey("type"))
        {
            String type = data.get("type").toLowerCase();
            Log.e(TAG, "Notification type: " + type);
            NotificationEventData eventData;
            switch (type)
            {
                case "notification":
                    // Failures while building the plain notification are printed and logged here,
                    // so they do not leave onMessageReceived.
                    try
                    {
                        showNotificationTitleAndBody(context, title, msg, data.get("url"));
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                // Test events are acknowledged to the server with the fixed version shown, but
                // they are never displayed, deduplicated or counted on the badge.
                case "notificationevent_test":
                    eventData = new NotificationEventData(data);
                    eventData.setVersion(String.valueOf(EupUtils.VERSION));
                    sendPostRequest(eventData.toEventResponseObject());
                    break;
                case "notificationevent":
                    eventData = new NotificationEventData(data);
                    // The acknowledgement goes out before the duplicate check, so a message
                    // suppressed as a duplicate is still reported as received.
                    sendPostRequest(eventData.toEventResponseObject());

                    // Duplicates are detected by title alone, against the last fifteen saved
                    // titles. The title is saved only when the event is shown, so a suppressed
                    // duplicate does not push older titles out of the list.
                    if (isDuplicated(title))
                    {
                        Log.e("notification", "duplicated");
                    }
                    else
                    {
                        saveNotificationTitle(title);
                        showNotificationEvent(context, eventData);
                        Log.e("notification", "not duplicated");

                    }
                    // Integer.parseInt throws NumberFormatException on a non-numeric count.
                    // Nothing in this case catches it, so the exception leaves onMessageReceived
                    // after the notification work is already done.
                    if (data.containsKey("count"))
                    {
                        String count = data.get("count");
                        updateBadgeCount(context, Integer.parseInt(count));
                    }
                    break;
                case "notificationevent_count":
                    // A message without a count passes 0 to updateBadgeCount. For example, {type:
                    // notificationevent_count} with no count calls updateBadgeCount(context, 0).
                    String count = data.containsKey("count") ? data.get("count") : "0";
                    updateBadgeCount(context, Integer.parseInt(count));
                    break;
                case "distance_warning":
                    Intent intent = new Intent(this, NotificationSoundService.class);
                    intent.putExtra("title", title);
                    intent.putExtra("content", content);

                    // When NotificationSoundService.getState() returns 0 the intent carries the
                    // start action; any other state sends the add-notification action to the
                    // running service.
                    if (NotificationSoundService.getState() == 0)
                    {
                        intent.setAction("music.action.start");
                    }
                    else
                    {
                        intent.setAction("music.action.add_notification");
                    }
                    // If startForegroundService throws, the exception is printed and swallowed,
                    // and the in-app broadcast below still runs.
                    try
                    {
                        startForegroundService(intent);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // The in-app broadcast is sent only while MainActivity.isActivityVisible() is
                    // true and NotificationSoundService.hasNotification returns false for this
                    // title and content.
                    if (MainActivity.isActivityVisible())
                    {
                        if (!NotificationSoundService.hasNotification(title, content))
                        {
                            // The intent names no component, so only receivers registered through
                            // LocalBroadcastManager for the "Activity_Broadcast" action get it.
                            Intent localIntent = new Intent();
                            localIntent.putExtra("title", title);
                            localIntent.putExtra("content", content);
                            localIntent.putExtra("type", "distance_warning");
                            localIntent.setAction("Activity_Broadcast");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                        }
                    }
                    break;
                default:
                    Log.e(TAG, "Invalid type");
            }
        }
        else
        {
            // For untyped messages, any "{" in the text selects the JSON abnormality path;
            // otherwise the text is shown as is. A null msg makes indexOf throw, and that is
            // logged here along with every failure from either path, including JSON parse errors.
            try
            {
                Log.i("eup", "msg:" + msg);
                if (msg.indexOf("{") >= 0)
                {
                    processMessageAbnormal(context, msg, sound);
                }
                else
                {
                    showTextNotification(context, msg, sound);
                }

            }
            catch (Exception e)
            {
                Log.d("GCMRECIEVED", e.toString());
            }
        }

    }

    /**
     * Passes the count through unchanged, so both event cases share one badge call.
     */
    private void updateBadgeCount(Context context, int count)
    {
        BadgeManager.updateBadgeCount(context, count);
    }

    /**
     * Queues the event, then sorts every queued event by creation time against local midnight.
     * Entries created strictly between yesterday's midnight and today's midnight go to the delayed
     * summary; entries after today's midnight are posted at once. For example, with events at
     * 23:00 yesterday and 09:00 today, the 09:00 one is shown immediately and removed, and the
     * 23:00 one is summarised two minutes later. Entries exactly at either midnight, or older than
     * yesterday, match neither list and stay queued.
     */
    private void showNotificationEvent(Context context, NotificationEventData eventData)
    {

        notificationDataList.add(eventData);

        // Lấy thời gian hiện tại và lùi lại 1 ngày
        Calendar now = Calendar.getInstance();
        // Clearing the time fields turns now into today's local midnight. todayStart holds that
        // instant, and yesterdayStart, taken after subtracting one day, holds yesterday's
        // midnight.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Date todayStart = now.getTime();
        now.add(Calendar.DATE, -1);
        Date yesterdayStart = now.getTime();

        // Kiểm tra xem có notification nào của ngày hôm qua không
        List<NotificationEventData> yesterdayEvents = new ArrayList<>();
        List<NotificationEventData> todayEvents = new ArrayList<>();
        for (NotificationEventData data : notificationDataList)
        {
            Date dataDate = data.getCreateTimeAsDate();
            if (dataDate.before(todayStart) && dataDate.after(yesterdayStart))
            {
                yesterdayEvents.add(data);
            }
            if (dataDate.after(todayStart))
            {
                todayEvents.add(data);
            }
        }


        // Both lists are filled before the thread starts, so events that arrive during the
        // two-minute wait are not added to this summary. Every call starts its own thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // 2 phút delay
                    Thread.sleep(2 * 60 * 1000);
                    // Sau khi delay, nếu còn notification ngày hôm qua -> gộp
                    if (!yesterdayEvents.isEmpty())
                    {
                        // The static count is overwritten with this batch's size and passed as the
                        // number shown in the summary text. The batch is then removed from the
                        // shared list so a later call does not count it again.
                        precount = yesterdayEvents.size();
                        showMergedNotification(context, precount);
                        notificationDataList.removeAll(yesterdayEvents);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();

        // Today's events are each posted immediately, in the order they were queued, and then
        // removed so the next call does not post them again.
        for (NotificationEventData e : todayEvents)
        {
            showSingleNotification(
                    context,
                    e.getContent(),
                    e.getTitle(),
                    e.getBody(),
                    e.getDevice_id(),
                    e.getEvent_id(),
                    e.getSound()
            );
        }
        notificationDataList.removeAll(todayEvents);

    }

    /**
     * Posts one silent summary on the event channel under the fixed merged ID, so a later summary
     * replaces the earlier one. previousCount fills the placeholder in the
     * notification_unread_content string.
     */
    private void showMergedNotification(Context context, int previousCount)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // showSingleNotification uses the request codes 1 to 50, so request code 0 keeps this
        // pending intent apart from theirs. FLAG_ONE_SHOT lets it fire only once.
        @SuppressLint("UnspecifiedImmutableFlag")
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT
        );
        String contentText = context.getString(R.string.notification_unread_content, previousCount);

        NotificationCompat.Builder mergedBuilder = new NotificationCompat.Builder(context, "event_channel_id")
                .setContentTitle(context.getString(R.string.notification_unread_title))
                .setContentText(contentText)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSilent(true)
                .setSmallIcon(R.drawable.tool_eup_logo_small);

        NotificationManager mergedNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = "event_channel_name";
        // Creating a channel that already exists leaves its user-visible settings unchanged, so
        // the importance given here takes effect only the first time the channel is created.
        NotificationChannel mergedChannel = new NotificationChannel("event_channel_id", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        mergedNotificationManager.createNotificationChannel(mergedChannel);

        mergedNotificationManager.notify(MERGED_NOTIFICATION_ID, mergedBuilder.build());

    }

    /**
     * Builds a tappable notification from title and body that opens MainActivity, on the same
     * fixed event channel that the summary uses.
     */
    private void showSingleNotification(Context context, String content, String title, String body, String deviceId, String eventId, String sound)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The counter advances before posting: 1 becomes 2 and 50 becomes 1. IDs therefore stay
        // within 1..50 and never reach MERGED_NOTIFICATION_ID.
        notificationCounter = (notificationCounter % 50) + 1;
        // The ID is also the request code, so each notification has its own one-shot pending
        // intent and tapping one leaves the others working.
        @SuppressLint("UnspecifiedImmutableFlag")
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationCounter, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT
        );

        String channelId ="event_channel_id"; // Giữ ID cố định
        String channelName = "event_channel_name"; // Đặt tên kênh cố định



        // The builder's sound is used only on platforms without notification channels; on
        // platforms with channels, the channel's sound applies.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.tool_eup_logo_small);

        NotificationManager notificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        notificationManager.notify(notificationCounter, notificationBuilder.build());
    }



    /**
     * Reads the "result" value as a string and parses it again as a JSON array. Each element
     * becomes an UnusualPaperForGcm appended to the list in GlobalData, sets the flag for its
     * status, and updates the batch start and end times. After the loop, the flags and the stored
     * options decide whether showAbnormalNotification and showAlertScreen run. Any JSON error
     * propagates to onMessageReceived, which logs it.
     */
    @SuppressLint("WrongConstant")
    private void processMessageAbnormal(Context context, String msg, String sound) throws Exception
    {
        boolean spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel, lostSignalCamera, lostTemperature, trailerDisconnect, openDoor, lostAcc;
        // Every flag starts false and is only ever set to true, so after the loop each flag tells
        // whether at least one element of that kind arrived.
        spe = snd = temperature = fence = imp = dri = tir = mai = lost = powr = fuel = lostSignalCamera = lostTemperature = trailerDisconnect = openDoor = lostAcc = false;
        JSONObject responseData = new JSONObject(msg);
        JSONArray result = new JSONArray(responseData.getString("result"));
        for (int i = 0; i < result.length(); i++)
        {
            JSONObject temp = result.getJSONObject(i);
            List<UnusualPaperForGcm> alerts = new ArrayList<UnusualPaperForGcm>();
            List<String> details = new ArrayList<>();
            // The clear flag is checked inside the loop but reset on first use. Only the first
            // element starts a fresh list and empties the start time and details. Later elements,
            // and later messages until the flag is set again elsewhere, append to the list that
            // GlobalData holds.
            if (GlobalData.isGcmMsgClear())
            {
                alerts.clear();
                GlobalData.setGcmMsgClear(false);
                GlobalData.setGcmstarttime("");
                details.clear();
                GlobalData.setGcmdetail(details);
            }
            else
            {
                alerts = GlobalData.getUnusualPaperForGcm();
            }
            UnusualPaperForGcm unPaper = new UnusualPaperForGcm();

            // The driver label is the car number when the driver is empty, the driver when the
            // number is empty, and otherwise "driver, number". For example, driver "A" and number
            // "51C" give "A, 51C"; both empty give an empty string.
            if (temp.getString("Car_Driver").equals(""))
            {
                unPaper.setDriver(temp.getString("Car_Number"));
            }
            else if (temp.getString("Car_Number").equals(""))
            {
                unPaper.setDriver(temp.getString("Car_Driver"));
            }
            else
            {
                unPaper.setDriver(temp.getString("Car_Driver") + ", " + temp.getString("Car_Number"));
            }

            unPaper.setDateT(temp.getString("Log_DTime"));
            unPaper.setUnicode(temp.getString("Car_Unicode"));
            // Car_Status is compared as a string in the chain below. A status that matches none of
            // the listed values gets no title or number, but the entry is still added to the list.
            unPaper.setAbnormaStatusr(temp.getString("Car_Status"));


            if (temp.getString("Car_Status").equals("1"))
            {
                spe = true;
                unPaper.setTitle(getResources().getString(R.string.Speed));
                unPaper.setNumber(getResources().getString(R.string.speed) + ":" + temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("2"))
            {
                snd = true;
                unPaper.setTitle(getResources().getString(R.string.StalledTooLongSound));
                // An empty info string falls back to a fixed 30, giving the worktime label, ":30",
                // then the seconds label.
                if (temp.getString("Car_StatusInfo").equals(""))
                {
                    unPaper.setNumber(getResources().getString(R.string.worktime) + ":" + "30" + getResources().getString(R.string.seconds));
                }
                else
                {
                    unPaper.setNumber(getResources().getString(R.string.worktime) + ":" + temp.getString("Car_StatusInfo"));
                }

            }
            else if (temp.getString("Car_Status").equals("3"))
            {
                temperature = true;
                unPaper.setTitle(getResources().getString(R.string.temUnusaul));
                // Strips the braces and splits on commas. For example, "{5,6}" gives the pieces
                // "5" and "6", each rendered as the Temp label, the value, the Temp2 label and a
                // comma. The fourth piece (index 3) gets no Temp2 suffix, and a piece is skipped
                // when "null" appears after its first character.
                String cartemp = temp.getString("Car_StatusInfo");
                cartemp = cartemp.replace("{", "");
                cartemp = cartemp.replace("}", "");
                String[] cartemparr = cartemp.split(",");
                String temTime = "";
                // The cumulative keep time is prefixed only when both Window and Ring are on in
                // TemperatureSetting. These options are read from GlobalData, while the alert
                // decisions below read them from preferences.
                if (GlobalData.getOptions().getJSONObject("TemperatureSetting").getBoolean("Window") && GlobalData.getOptions().getJSONObject("TemperatureSetting").getBoolean("Ring"))
                {
                    temTime = getResources().getString(R.string.cumulativeTime) + ":" + temp.getString("TempKeepTime") + ",";
                }
                for (int num = 0; num < cartemparr.length; num++)
                {
                    if (!(cartemparr[num].indexOf("null") > 0))
                    {
                        if (num == 3)
                        {
                            temTime += getResources().getString(R.string.Temp) + cartemparr[num] + ",";
                        }
                        else
                        {
                            temTime += getResources().getString(R.string.Temp) + cartemparr[num] + getResources().getString(R.string.Temp2) + ",";
                        }
                    }
                }
                // Cuts off the trailing comma. If no piece was appended and no keep time was
                // prefixed, temTime stays empty.
                if (temTime.length() > 0)
                {
                    temTime = temTime.substring(0, temTime.length() - 1);
                }
                unPaper.setNumber(temTime);
            }
            else if (temp.getString("Car_Status").equals("4"))
            {
                fence = true;
                int errorType = 1;
                // FenceType defaults to 1 and is parsed from its string form, so both a number and
                // a numeric string work. A value of 4 also sets trailerDisconnect, which later
                // changes the summary title.
                if (temp.has("FenceType"))
                {
                    errorType = Integer.parseInt(Objects.toString(temp.get("FenceType"), "1"));
                }
                if (errorType == 4) // Trailer error disconnect
                {
                    unPaper.setTitle(getResources().getString(R.string.trailerAbnormalDisconnect));
                    trailerDisconnect = true;
                }
                else
                {
                    unPaper.setTitle(getResources().getString(R.string.unusualFence));
                }
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("5"))
            {
                imp = true;
                unPaper.setTitle(getResources().getString(R.string.improper));
                // Commas become line breaks so that multi-part info shows one item per line.
                unPaper.setNumber(temp.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (temp.getString("Car_Status").equals("6"))
            {
                dri = true;
                unPaper.setTitle(getResources().getString(R.string.driveTime));
                unPaper.setNumber(temp.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (temp.getString("Car_Status").equals("7"))
            {
                // Status 7 sets the same dri flag as status 6, so it follows the
                // DrivingTimeSetting options even though it has its own title.
                dri = true;
                unPaper.setTitle(getResources().getString(R.string.useTime));
                unPaper.setNumber(temp.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (temp.getString("Car_Status").equals("8"))
            {
                tir = true;
                unPaper.setTitle(getResources().getString(R.string.tirePressure));
                unPaper.setNumber(temp.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (temp.getString("Car_Status").equals("9"))
            {
                mai = true;
                unPaper.setTitle(getResources().getString(R.string.maintenance));
                unPaper.setNumber(temp.getString("Car_StatusInfo").replace(",", "\n"));
            }
            else if (temp.getString("Car_Status").equals("12"))
            {
                lost = true;
                unPaper.setTitle(getResources().getString(R.string.lostcontact));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("13"))
            {
                powr = true;
                unPaper.setTitle(getResources().getString(R.string.powerOff));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("10"))
            {
                // Statuses 10, 11 and 17 all set fuel, and the fuel flag rings below without
                // checking any Ring option.
                fuel = true;
                unPaper.setTitle(getResources().getString(R.string.fuel_pour));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("11"))
            {
                fuel = true;
                unPaper.setTitle(getResources().getString(R.string.fuel_withdraw));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("15"))
            {
                lostSignalCamera = true;
                unPaper.setTitle(getResources().getString(R.string.lost_signal_camera));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("16"))
            {
                lostTemperature = true;
                unPaper.setTitle(getResources().getString(R.string.lost_signal_temperature));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("17"))
            {
                // fuel data low
                fuel = true;
                unPaper.setTitle(getResources().getString(R.string.fuel_data_low));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("18"))
            {
                // abnormal open door
                openDoor = true;
                unPaper.setTitle(getResources().getString(R.string.abnormal_open_door));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            else if (temp.getString("Car_Status").equals("19"))
            {
                // lost ACC
                lostAcc = true;
                unPaper.setTitle(getResources().getString(R.string.lost_acc));
                unPaper.setNumber(temp.getString("Car_StatusInfo"));
            }
            // OnlyShowContent is copied only when the key is present; otherwise the object keeps
            // its default.
            if (temp.has("OnlyShowContent"))
            {
                unPaper.setOnlyShowContent(temp.getBoolean("OnlyShowContent"));
            }

            // The list is written back on every iteration. This matters on the fresh-list path,
            // where alerts is not the object GlobalData holds.
            alerts.add(unPaper);
            GlobalData.setUnusualPaperForGcm(alerts);
            // The start time is set once per cleared batch, from the first element's Log_DTime.
            // The end time is overwritten on every element, so it ends as the last element's time.
            if (GlobalData.getGcmstarttime().equals(""))
            {
                GlobalData.setGcmstarttime(temp.getString("Log_DTime"));
            }
            GlobalData.setGcmendtime(temp.getString("Log_DTime"));
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Options come from the default SharedPreferences. A missing entry makes this parse "" and
        // throw JSONException, and so does any settings object missing below; either way
        // processing ends before any alert.
        JSONObject options = new JSONObject(preferences.getString("Options", ""));
        Log.e("FCM Service", "GlobalData.getOptions: " + preferences.getString("Options", "test324"));

        // showAbnormalNotification is called at most once. The first flag in this order whose Ring
        // option is on wins, except fuel, which needs no option. showAbnormalNotification receives
        // every flag and picks its sound by its own order.
        if (options.getJSONObject("SpeedDefSetting").getBoolean("Ring") && spe)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel,  lostSignalCamera,  lostTemperature, trailerDisconnect, openDoor, lostAcc, context, sound);
        }
        else if (options.getJSONObject("StaylongMinSetting").getBoolean("Ring") && snd)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel, lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc,  context, sound);
        }
        else if (options.getJSONObject("TemperatureSetting").getBoolean("Ring") && temperature)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel, lostSignalCamera, lostTemperature, trailerDisconnect, openDoor, lostAcc,  context, sound);
        }
        else if (options.getJSONObject("Fence_ErrorSetting").getBoolean("Ring") && fence)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel, lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc,  context, sound);
        }
        else if (options.getJSONObject("ImproperStaySetting").getBoolean("Ring") && imp)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel, lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc,  context, sound);
        }
        else if (options.getJSONObject("DrivingTimeSetting").getBoolean("Ring") && dri)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel, lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc,  context, sound);
        }
        else if (options.getJSONObject("LostContactSetting").getBoolean("Ring") && lost)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel, lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc,  context, sound);
        }
        else if (options.getJSONObject("PowerOffSetting").getBoolean("Ring") && powr)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel, lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc,  context, sound);
        }
        else if (fuel)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel,  lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc, context, sound);
        }
        else if (options.getJSONObject("LostSignalCamera").getBoolean("Ring") && lostSignalCamera)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel,  lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc, context, sound);
        }
        else if (options.getJSONObject("LostTemperature").getBoolean("Ring") && lostTemperature)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel,  lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc, context, sound);
        }
        else if (options.getJSONObject("OpenDoorTime").getBoolean("Ring") && openDoor)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel,  lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc, context, sound);
        }
        else if (options.getJSONObject("LostAccSetting").getBoolean("Ring") && lostAcc)
        {
            showAbnormalNotification(spe, snd, temperature, fence, imp, dri, tir, mai, lost, powr, fuel,  lostSignalCamera, lostTemperature,trailerDisconnect, openDoor, lostAcc, context, sound);
        }
        // The full-screen activity opens at most once, and only while MainActivity is not visible.
        // Here fuel is gated by the Window option of FuelPourWithdrawSetting.
        if (!MainActivity.isActivityVisible())
        {
            if (options.getJSONObject("SpeedDefSetting").getBoolean("Window") && spe)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("StaylongMinSetting").getBoolean("Window") && snd)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("TemperatureSetting").getBoolean("Window") && temperature)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("Fence_ErrorSetting").getBoolean("Window") && fence)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("ImproperStaySetting").getBoolean("Window") && imp)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("DrivingTimeSetting").getBoolean("Window") && dri)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("LostContactSetting").getBoolean("Window") && lost)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("PowerOffSetting").getBoolean("Window") && powr)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("FuelPourWithdrawSetting").getBoolean("Window") && fuel)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("LostSignalCamera").getBoolean("Window") && lostSignalCamera)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("LostTemperature").getBoolean("Window") && lostTemperature)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("OpenDoorTime").getBoolean("Window") && openDoor)
            {
                showAlertScreen();
            }
            else if (options.getJSONObject("LostAccSetting").getBoolean("Window") && lostAcc)
            {
                showAlertScreen();
            }
        }
    }

    /**
     * Builds one custom-layout notification that summarises every entry accumulated in GlobalData,
     * not only this message's entries. It posts under ID 0 on channel my_channel_02, so each call
     * replaces the previous summary. Any failure is logged and no notification is shown.
     */
    @SuppressLint("RemoteViewLayout")
    private void showAbnormalNotification(boolean spe, boolean snd, boolean temperature, boolean fence, boolean imp, boolean dri, boolean tir, boolean mai, boolean lost, boolean powr, boolean fuel, boolean lostSignalCamera, boolean lostTemperature,boolean trailerDisconnect, boolean openDoor, boolean lostAcc, Context context, String sound)
    {
        try
        {
            // Defines a Custom Notification Layout
            Log.e("showAbnormalNotification", "receviced");
            String detail = "";
            List<UnusualPaperForGcm> alerts = GlobalData.getUnusualPaperForGcm();
            for (int i = 0; i < alerts.size(); i++)
            {
                try
                {
                    UnusualPaperForGcm unusualPaperForGcm = alerts.get(i);
                    // The time is the second space-separated part of DateT; for example, "D
                    // 08:30:00" gives "08:30:00". A value without a space throws here, and only
                    // that entry is skipped.
                    String time = unusualPaperForGcm.getDateT().split(" ")[1];
                    // The line format follows the flags of the whole batch, not of the entry. With
                    // fuel or lostSignalCamera, every line is title, driver, number and time; with
                    // fence, every line is number and time; otherwise it is title, driver and
                    // time.
                    if (!fuel && !lostSignalCamera)
                    {
                        if (fence) // 4 => chỉ hiện ra phần content
                        {
                            detail += unusualPaperForGcm.getNumber() + " " + time + "\n";
                        }
                        else
                        {
                            detail += unusualPaperForGcm.getTitle() + " ";
                            detail += unusualPaperForGcm.getDriver() + " " + time + "\n";
                        }
                    }
                    else
                    {
                        detail += unusualPaperForGcm.getTitle() + " " + unusualPaperForGcm.getDriver() + ", " + unusualPaperForGcm.getNumber() + " " + time + "\n";
                    }
                }
                catch (Exception e)
                {
                    Log.d("GCMRECIEVED", e.toString());
                }
            }
            /* 2. Lấy dịch vụ thông báo */
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            /* 3. Tạo thông báo */
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.title_dialog_adnormal)) // Tiêu đề thông báo
                    .setContentText(getResources().getString(R.string.text_dialog_adnormal)) // Nội dung thông báo
                    .setSmallIcon(R.drawable.tool_eup_logo_small) // icon nhỏ trạng thái
                    .setChannelId("my_channel_02")
                    .build();

            /* Tắt thông báo khi nhấn vào */
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            /* Chọn kiểu thông báo, cho rung, đèn */
            notification.defaults = Notification.DEFAULT_LIGHTS;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            JSONObject options = new JSONObject(preferences.getString("Options", ""));
            // The sound is chosen by the first set flag in this order and is applied only if that
            // kind's Ring option is on; fuel always gets it. The raw resource name comes from
            // GlobalData.getSound(sound).
            if (spe)
            {
                if (options.getJSONObject("SpeedDefSetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (snd)
            {
                if (options.getJSONObject("StaylongMinSetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (temperature)
            {
                if (options.getJSONObject("TemperatureSetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (fence)
            {
                if (options.getJSONObject("Fence_ErrorSetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (imp)
            {
                if (options.getJSONObject("ImproperStaySetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (dri)
            {
                if (options.getJSONObject("DrivingTimeSetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (lost)
            {
                if (options.getJSONObject("LostContactSetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (powr)
            {
                if (options.getJSONObject("PowerOffSetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (fuel)
            {
                notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
            }
            else if (lostSignalCamera)
            {
                if (options.getJSONObject("LostSignalCamera").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (lostTemperature)
            {
                if (options.getJSONObject("LostTemperature").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (openDoor)
            {
                if (options.getJSONObject("OpenDoorTime").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }
            else if (lostAcc)
            {
                if (options.getJSONObject("LostAccSetting").getBoolean("Ring"))
                {
                    notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));
                }
            }

            // Replaces the earlier defaults so that vibration is added to the lights. These legacy
            // fields take effect only where the platform honours them; on platforms with
            // notification channels, the channel's settings decide.
            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            notification.ledARGB = Color.BLUE;
            notification.ledOnMS = 5000; //Set trị số nhấp nháy
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.test2);
            remoteViews.setImageViewResource(R.id.ad_bg, GlobalData.getId(GlobalData.picType.dog));
            remoteViews.setTextViewText(R.id.text, detail);
            if (trailerDisconnect)
            {
                remoteViews.setTextViewText(R.id.title, getResources().getString(R.string.trailerAbnormalDisconnect));
            }
            else
            {
                remoteViews.setTextViewText(R.id.title, getResources().getString(R.string.title_dialog_adnormal));
            }
            // Buttonnumber shows how many entries the accumulated list holds, for example 3 after
            // three abnormal elements since the last clear.
            remoteViews.setTextViewText(R.id.Buttonnumber, String.valueOf(alerts.size()));

            notification.contentView = remoteViews;
            //Show lên notification
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and FLAG_IMMUTABLE without an update flag mean the same pending
            // intent is reused for every summary.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            notification.contentIntent = pendingIntent;
            /* Tạo Channel trên Notification Manager, có thể dùng một Channel để đưa một dạng thông báo */
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_02", "test00", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

            /* 4. Hiển thị thông báo */
            // ID 0 lies outside the 1..50 of single events, and Gcmtest's open clears it.
            notificationManager.notify(0, notification);
        }
        catch (Exception e)
        {
            Log.d("GCMRECIEVED", e.toString());
        }
    }

    /**
     * Shows a plain-text message in the expandable big-text style on channel my_channel_03, with
     * the custom sound from GlobalData.getSound(sound). Tapping it opens BonusPointActivity.
     */
    @SuppressLint("WrongConstant")
    private void showTextNotification(Context context, String msg, String sound)
    {
        try
        {
            Log.e("showTextNotification", msg);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(msg);
            Notification notification = new Notification.Builder(this)
                    .setContentTitle(getResources().getString(R.string.title_dialog_adnormal)) // Tiêu đề thông báo
                    .setContentText(msg) // Nội dung thông báo
                    .setStyle(bigTextStyle)
                    .setSmallIcon(GlobalData.getId(GlobalData.picType.smalldog)) // icon nhỏ trạng thái
                    .setChannelId("my_channel_03")
                    .build();
            // The small icon set on the builder is replaced below by this manifest icon through
            // the legacy icon field.
            int icon = GlobalData.getIconFromManifest(context.getPackageName(), context);

            /* Tắt thông báo khi nhấn vào */
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            /* Chọn kiểu thông báo, cho rung, đèn */
            notification.defaults = Notification.DEFAULT_LIGHTS;

            notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + GlobalData.getSound(sound));

            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            notification.ledARGB = Color.BLUE;
            notification.ledOnMS = 5000; //Set trị số nhấp nháy
            notification.icon = icon;
            //Show lên notification
            notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, BonusPointActivity.class), PendingIntent.FLAG_IMMUTABLE);
            /* Tạo Channel trên Notification Manager, có thể dùng một Channel để đưa một dạng thông báo */
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_03", "test00", NotificationManager.IMPORTANCE_HIGH);
            // After the channel exists, the message is posted under an ID hashed from a random
            // UUID. Each message therefore gets its own notification instead of replacing an
            // earlier one.
            notificationManager.createNotificationChannel(notificationChannel);

            /* 4. Hiển thị thông báo */
            notificationManager.notify(UUID.randomUUID().toString().replace("-", "").hashCode(), notification);

        }
        catch (Exception e)
        {
            Log.d("GCMRECIEVED", e.toString());
        }
    }

    /**
     * Opens Gcmtest as the full-screen alert. FLAG_ACTIVITY_NEW_TASK is needed because a service
     * has no activity task to start from, and CLEAR_TOP reuses an existing Gcmtest in that task.
     * Failures are logged.
     */
    private void showAlertScreen()
    {
        try
        {
            Intent intent = new Intent(this, Gcmtest.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception e)
        {
            Log.d("GCMRECIEVED", e.toString());
        }
    }

    /**
     * Shows a title and body notification whose tap opens MainActivity with the url extra
     * attached.
     */
    private void showNotificationTitleAndBody(Context context, String title, String body, String url) throws Exception
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", url);
        // nextInt(8999) returns 0..8998, so the ID falls in 1000..9998 and separate messages
        // usually get separate notifications.
        int notificationId = new Random().nextInt(8999) + 1000;
        int min = 1;
        int max = (int) Math.pow(10, 9);
        // nextInt(10^9) + 1 gives 1..1,000,000,000. A distinct request code stops the system from
        // returning an earlier pending intent that carries another message's url, because extras
        // alone do not distinguish pending intents.
        int requestCode = new Random().nextInt(max) + min;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
        int icon = GlobalData.getIconFromManifest(context.getPackageName(), context);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default")
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setContentInfo("Hello")
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
                .setLights(Color.RED, 1000, 300)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setNumber(1)
                .setSmallIcon(icon);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID = "default";
        String CHANNEL_NAME = "CHANNEL_FCM";
        // The channel ID "default" matches the builder above. The settings below apply only when
        // the channel is first created.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("Show notification ");
        notificationChannel.setShowBadge(true);
        notificationChannel.canShowBadge();
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
        notificationManager.createNotificationChannel(notificationChannel);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Posts the JSON on a new background thread, because network calls are not allowed on the main
     * thread. The body is UTF-8 JSON and only the response code is logged. Failures are printed
     * and logged and never reach the caller.
     */
    private void sendPostRequest(JSONObject postData)
    {
        new Thread(() ->
        {
            try
            {
                String requestURL = "https://tracking.example/Login_SOAP/";
                // The relative path is resolved against the base URL, so it is appended after the
                // base's final slash.
                URL url = new URL(new URL(requestURL), "fcm-notification/response");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);

                // try-with-resources closes the channel, and with it the request body stream,
                // before the response code is read. getResponseCode then completes the request and
                // waits for the reply.
                try (WritableByteChannel writableByteChannel = Channels.newChannel(conn.getOutputStream()))
                {
                    // Encode the postData string as UTF-8 into a ByteBuffer
                    ByteBuffer buffer = StandardCharsets.UTF_8.encode(postData.toString());
                    // Write the ByteBuffer to the channel
                    writableByteChannel.write(buffer);
                }

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    Log.d(TAG, "Message sent successfully!");
                }
                else
                {
                    Log.d(TAG, "Failed to send Message. Response code" + responseCode);
                }
                conn.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.d(TAG, "Error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Builds an acknowledgement object from the given fields; isReceived is always the constant
     * "ok".
     */
    private JSONObject makeResponseJSON(String type, String title, String body, String deviceID, String eventID, String version) throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("title", title);
        result.put("body", body);
        result.put("deviceID", deviceID);
        result.put("eventID", eventID);
        result.put("isReceived", "ok");
        result.put("version", version);
        return result;
    }

    /**
     * Called when Firebase issues a new registration token; the token is handed to
     * sendRegistrationToServer, which stores it in GlobalData.
     */
    @Override
    public void onNewToken(String token)
    {
        Log.i(TAG, "FCM Token received");
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token)
    {
        GlobalData.setGcmToken(token);
    }

    // Save the notification title to SharedPreferences
    private void saveNotificationTitle(String title)
    {
        // Write to SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Appends the title to the stored array and keeps only the newest fifteen. An empty or
        // unparsable stored value starts a new array. For example, with 15 titles stored, saving a
        // 16th drops the oldest.
        SharedPreferences.Editor editor = prefs.edit();
        String jsonArrayString = prefs.getString(KEY_NOTIFICATION_TITLES, "");
        JSONArray jsonArray;
        if (!jsonArrayString.isEmpty())
        {
            try
            {
                jsonArray = new JSONArray(jsonArrayString);
            }
            catch (JSONException e)
            {
                jsonArray = new JSONArray(); // Nếu không phải JSON, tạo mới
            }
        }
        else
        {
            jsonArray = new JSONArray();
        }

        jsonArray.put(title);
        if (jsonArray.length() > 15)
        {
            // Only one entry is removed because each call adds exactly one, so the length never
            // exceeds 15 after a save.
            jsonArray.remove(0); // Loại bỏ phần tử đầu tiên
        }

        editor.putString(KEY_NOTIFICATION_TITLES, jsonArray.toString());
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate isDuplicated call sees the new title.
        editor.apply();
    }

    /**
     * Scans the stored titles for an exact, case-sensitive match. An empty or corrupt stored value
     * parses as no titles, so the result is false.
     */
    private boolean isDuplicated(String title)
    {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Read from SharedPreferences
        String jsonArrayString = prefs.getString(KEY_NOTIFICATION_TITLES, "");
        JSONArray jsonArray;

        try
        {
            jsonArray = new JSONArray(jsonArrayString);
        }
        catch (JSONException e)
        {
            jsonArray = new JSONArray(); // Nếu không phải JSON, tạo mới
        }

        // Check for duplicates
        for (int i = 0; i < jsonArray.length(); i++)
        {
            try
            {
                // equals matches only a stored String equal to title; elements of any other type
                // never match.
                if (jsonArray.get(i).equals(title))
                {
                    return true;
                }
            }
            catch (JSONException ignored)
            {

            }
        }
        return false;
    }

}
