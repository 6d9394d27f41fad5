/*
 * Runs as a started service driven by three intent actions. start raises a foreground alarm
 * notification and loops an alarm sound through MediaPlayer; add_notification posts another
 * notification without playback; stop cancels everything and ends the service. A static set of
 * notification contents suppresses duplicate adds and is cleared on stop. Each notification gets a
 * random id that also names its own channel, and its dismiss and delete actions send the stop
 * action back here. getState reports 20 once an alarm starts and 0 after create or destroy.
 */
package com.belmevex.vn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.data.LanguageManager;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class NotificationSoundService extends Service {
    private static final String TAG = "NotificationSoundService";

    // States for this service
    private static int sStateService = 0;

    private MediaPlayer mPlayer;
    private final Object mLock = new Object();

    public static String channelIdDefault = "Channel_Alert";

    /**
     * Keyed by content text only, so two notifications with different titles but the same content
     * count as one.
     */
    private static Set<String> notificationKeySet = new HashSet<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        sStateService = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // killed alarm stays silent until a new start intent arrives.
        int result = Service.START_NOT_STICKY;
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "music.action.start":
                    Log.i(TAG, "Received start Intent ");
                    String title_start = intent.getStringExtra("title");
                    String content_start = intent.getStringExtra("content");
                    startAlarm(title_start, content_start);
                    break;
                case "music.action.stop":
                    Log.i(TAG, "Received Stop Intent");
                    stopAlarm(intent);
                    // call from service or out service
                    if ("service".equals(intent.getStringExtra("type")) && MainActivity.isActivityVisible()) {
                        Log.i(TAG, "close alert popop from service");
                        Intent closeIntent = new Intent();
                        closeIntent.putExtra("type", "close_alarm");
                        closeIntent.setAction("Activity_Broadcast");
                        LocalBroadcastManager.getInstance(NotificationSoundService.this).sendBroadcast(closeIntent);
                    }
                    break;
                case "music.action.add_notification":
                    Log.i(TAG, "Add notification action");
                    String titleAdd = intent.getStringExtra("title");
                    String contentAdd = intent.getStringExtra("content");
                    addNotification(titleAdd, contentAdd);
                    break;
                // An unknown action, like a missing intent or action below, stops the service
                // instead of leaving it running.
                default:
                    stopForeground(true);
                    stopSelf();
                    break;
            }
        } else {
            stopForeground(true);
            stopSelf();
        }

        return result;
    }

    public static int getState() {
        return sStateService;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        destroyPlayer();

        sStateService = 0;

        super.onDestroy();
    }

    private void clearAllNotifications() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Every stop clears all keys and cancels all of the app's notifications, whichever
     * notification sent it.
     */
    private void stopAlarm(Intent intent) {
        notificationKeySet.clear();
        // stop notification
        clearAllNotifications();
        destroyPlayer();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Nulls the field even when reset or release throws, so the next play creates a fresh player.
     */
    private void destroyPlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.reset();
                mPlayer.release();
                Log.d(TAG, "Player destroyed");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mPlayer = null;
            }
        }
    }

    private void initPlayer() {
        // Looping with a partial wake lock keeps the sound playing with the screen off until
        // destroyPlayer runs.
        mPlayer = MediaPlayer.create(this, R.raw.alarm_sound);
        mPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setLooping(true);
    }

    private void play() {
        // mLock keeps two callers from both creating a player. If start fails, the player is
        // released rather than kept.
        synchronized (mLock) {
            try {
                if (mPlayer == null) {
                    initPlayer();
                }

                mPlayer.start();
            } catch (Exception e) {
                destroyPlayer();

                e.printStackTrace();
            }
        }
    }

    /**
     * Hiển thị message lên màn hình
     */
    private void startAlarm(String title, String content) {
        sStateService = 20;
        int random = getRandomIndex();
        Notification notification = prepareNotification(random,title, content);

        // On Android Q and later, the media-playback foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(random, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
        else {
            startForeground(random, notification);
        }

        // Destroying first restarts the loop from the beginning when a second alarm arrives while
        // one is playing.
        destroyPlayer();
        initPlayer();
        play();

        notificationKeySet.add(content);
    }

    private void addNotification(String title, String content) {
        // Skips content already shown by startAlarm or an earlier add, so the same alert is not
        // posted twice until a stop clears the set.
        if (hasNotification(title, content)) return;

        int random = getRandomIndex();
        Notification notification = prepareNotification(random,title, content);
        NotificationManagerCompat
                .from(this)
                .notify(random, notification);

        notificationKeySet.add(content);
    }

    public Notification prepareNotification(int idNoti, String title, String content) {
        String channelId = channelIdDefault + idNoti;
        Log.d(TAG, "prepareNotification: " + channelId);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // stop service
        Intent stopIntent = new Intent(this, NotificationSoundService.class);
        stopIntent.setAction("music.action.stop");
        stopIntent.putExtra("notificationId", idNoti);
        stopIntent.putExtra("type", "service");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one stop
        // PendingIntent, whose extras are overwritten by the latest call. The content intent uses
        // idNoti as its request code, so each notification keeps its own title and content.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // open app screen
        Intent notificationIntent = new Intent();
        notificationIntent.setClass(getBaseContext(), MainActivity.class);
        notificationIntent.putExtra("notificationId", idNoti);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("content", content);
        PendingIntent contentNotificationIntent = PendingIntent.getActivity(getBaseContext(), idNoti, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                .addAction(R.drawable.ic_action_dismiss, LanguageManager.get("Dismiss"),
                        stopPendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setContentIntent(contentNotificationIntent)
                .setDeleteIntent(stopPendingIntent);

        // Each id gets its own channel with sound turned off. On Android 8 and later, channel
        // settings override the builder's setSound, which leaves MediaPlayer as the audible
        // source.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, importance);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return notificationBuilder.build();
    }

    /**
     * Returns 0 to 100000 inclusive. The value serves as both the notification id and the channel
     * suffix; 42, for example, gives the channel Channel_Alert42.
     */
    public static int getRandomIndex() {
        Random rand = new Random();
        return rand.nextInt(100001);
    }

    public static boolean hasNotification(String title, String content) {
        // title is ignored; only the content text is looked up.
        return notificationKeySet.contains(content);
    }
}
