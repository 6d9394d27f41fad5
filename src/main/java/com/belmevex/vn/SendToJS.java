/*
 * A bridge object whose @JavascriptInterface methods a WebView page calls to reach native
 * features. listenAction parses a JSON message, reads its "action" string and sends the "data"
 * part to a handler. The handlers store login fields and settings in GlobalData, open map
 * directions, switch the language, compare app versions, save base64 files, download videos, play
 * alert sounds or close the activity. The other bridge methods return device data, set the badge
 * count, report NFC state and write NFC tags. All handlers share the context and MainActivity
 * given to the constructor, and the video download does its work on its own thread, sending every
 * toast back through runOnUiThread.
 */
package com.belmevex.vn;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.belmevex.vn.data.LanguageManager;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.service.NfcService;
import com.belmevex.vn.utils.BadgeManager;
import com.belmevex.vn.utils.EupUtils;
import com.belmevex.vn.utils.FileUtils;
import com.belmevex.vn.utils.PermissionUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page script calls the annotated methods on a thread other than the UI thread, so any toast or
 * view work must go through activity.runOnUiThread.
 */
public class SendToJS {

    /**
     * Used for permission checks, sounds and badges; downloading casts it to Activity, so it must
     * be an Activity whenever a storage permission request can happen.
     */
    Context mContext;
    /**
     * Receives the UI-side calls: location requests, upgrade prompts, settings saves, starting the
     * map activity and finish().
     */
    MainActivity activity;

    /** Instantiate the interface and set the context */
    public SendToJS(Context c, MainActivity activity) {
        this.mContext = c;
        this.activity = activity;
    }

    @JavascriptInterface
    public void listenAction(String jsonData){
        try {
            JSONObject obj = new JSONObject(jsonData);
            if(obj.has("action")){
                String action = obj.getString("action");
                switch (action){
                    case("login"): {
                        if(obj.has("data")){
                            JSONObject data = obj.getJSONObject("data");
                            listenActionLogin(data);
                        }
                        break;
                    }
                    case("CarStatus"): {
                        if(obj.has("data")){
                            JSONObject data = obj.getJSONObject("data");
                            listenActionCarStatus(data);
                        }
                        break;
                    }
                    // Abnormal-notification settings are stored as the app's options rather than
                    // handled as a one-off event.
                    case("AbnormalNotification"): {
                        if(obj.has("data")){
                            JSONObject data = obj.getJSONObject("data");
                            listenActionSetting(data);
                        }
                        break;
                    }
                    case("GetCurrentLocation"):
                        // With no data the request is treated as foreground; a value that is
                        // neither a boolean nor the string true/false throws JSONException and
                        // ends in the catch below.
                        boolean foreground = (obj.has("data"))? obj.getBoolean("data"): true;
                        activity.getCurrentLocation(foreground);
                        break;
                    case "update_language":
                        processUpdateLanguage(obj);
                        break;
                    case "version":
                        processVersion(obj);
                        break;
                    case "DownloadFile":
                        processDownloadFile(obj);
                        break;
                    case "DownloadVideo":
                        processDownloadVideo(obj);
                        break;
                    case "exitApp":
                        activity.finish();
                        break;
                    case "playsound":
                        // The event id is read as a string, and any id not in the inner switch
                        // plays no sound.
                        if(obj.has("data")){
                            String eventId = obj.getString("data");
                            switch (eventId) {
                                case "5":
                                    playSound(R.raw.lost_contact);
                                    break;
                                case "4":
                                    playSound(R.raw.over_speed);
                                    break;
                                case "16":
                                    playSound(R.raw.unusual_stay);
                                    break;
                                case "12":
                                    playSound(R.raw.ab_temperature);
                                    break;
                                case "18":
                                    playSound(R.raw.ab_power_off);
                                    break;
                                case "20":
                                    playSound(R.raw._thief);
                                    break;
                                case "10":
                                    playSound(R.raw.stay_long);
                                    break;
                                case "2":
                                    playSound(R.raw.turn_off_too_long);
                                    break;
                                case "13":
                                    playSound(R.raw.ab_fence);
                                    break;
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processUpdateLanguage(JSONObject obj){
        // The language must match a LanguageType constant name exactly, since valueOf is
        // case-sensitive; an unknown name throws IllegalArgumentException, which is caught, and
        // the current language stays as it was. A missing "data" leaves language null and skips
        // the change.
        String language = null;
        try {
            language = obj.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(language != null){
            try{
                LanguageManager.LanguageType languageType
                        = LanguageManager.LanguageType.valueOf(language);
                LanguageManager.setCurrentLanguage(languageType);
            } catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the App_Version array and acts on the first entry that has both Provider and Version
     * and whose Provider equals EupUtils.PROVIDER_ID. Missing data or a missing array ends in a
     * caught exception with no prompt.
     */
    private void processVersion(JSONObject obj){
        JSONObject data = null;
        try {
            data = obj.getJSONObject("data");
            if(data.has("App_Version")){
                try{
                    JSONArray versions = data.getJSONArray("App_Version");
                    for(int i = 0; i < versions.length(); i++){
                        JSONObject version = versions.getJSONObject(i);
                        if(version.has("Provider") && version.has("Version")){
                            // optInt returns 0 when Provider is not a number, so such an entry
                            // matches only a PROVIDER_ID of 0.
                            int providerId = version.optInt("Provider");
                            int appVersion = version.getInt("Version");
                            int minVersion = version.optInt("MinVersion", 0);
                            int updateType = version.optInt("UpdateType", 0);
                            String appId = version.optString("AppID", "");
                            // The break below runs for a matching provider even when no upgrade is
                            // needed, so later entries for the same provider are never read.
                            if(EupUtils.PROVIDER_ID == providerId){
                                if(appVersion > EupUtils.VERSION){
                                    // A forced upgrade when the installed version is below the
                                    // minimum: with VERSION 10, Version 12 and MinVersion 11, both
                                    // tests hold and the prompt is forced. With MinVersion left at
                                    // 0, the choice falls to UpdateType: 1 forces, 0 offers, and
                                    // any other value shows nothing.
                                    if(appVersion > minVersion && minVersion > EupUtils.VERSION){
                                        activity.showRequireUpgradeApp(true, appId);
                                    }else{
                                        if(updateType == 1){
                                            activity.showRequireUpgradeApp(true, appId);
                                        }else if(updateType == 0){
                                            activity.showRequireUpgradeApp(false, appId);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * fileName and base64Data are required, and getString throws if either is missing; type
     * defaults to jpeg.
     */
    private void processDownloadFile(JSONObject obj){
        if(obj.has("data")){
            try {
                JSONObject data = obj.getJSONObject("data");
                String fileName = data.getString("fileName");
                String base64Data = data.getString("base64Data");
                String type ="jpeg";
                if(data.has("type")){
                    type = data.getString("type");
                }
                fileName = fileName.replace(" ", "_");
                // The millisecond prefix gives repeated saves of the same name different file
                // names. For example, "Trip report" at millis 123 becomes "123_Trip_report".
                fileName = System.currentTimeMillis() + "_" + fileName;
                // Spreadsheet types are normalised to xlsx or xls, and the extension is added only
                // if the name lacks one. With type "excel" and name "123_Trip_report", the name
                // becomes "123_Trip_report.xls" and the type becomes "xls". A name already ending
                // in ".XLSX" is kept as it is.
                if(type.equals("xlsx") || type.equals("xls") || type.equals("excel")){
                    if(!(fileName.toLowerCase().endsWith(".xlsx") || fileName.toLowerCase().endsWith(".xls"))){
                        fileName = fileName + ((type.equals("xlsx")) ? ".xlsx" : ".xls");
                    }
                    type = (type.equals("xlsx")) ? "xlsx" : "xls";
                }
                FileUtils.convertBase64StringToFileAndStore(activity, base64Data, fileName, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing fields become empty strings. An empty url fails later, inside the download thread,
     * where the failure is shown as a toast.
     */
    private void processDownloadVideo(JSONObject obj){
        if(obj.has("data")){
            try {
                JSONObject data = obj.getJSONObject("data");
                String url = "";
                String filetype = "";
                String successMsg = "";
                if(data.has("url")){
                    url = data.getString("url");
                }
                if(data.has("filetype")){
                    filetype = data.getString("filetype");
                }
                if(data.has("successMsg")){
                    successMsg = data.getString("successMsg");
                }
                downloading(url, filetype, successMsg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks storage permission only on API levels up to S_V2; on later levels the download goes
     * ahead without the check. When permission is lacking, it shows a toast, asks for the
     * permission after 1.5 s and returns, so the user has to start the download again.
     */
    private void downloading(String videoUrl, String fileType , final String successMsg){
        int storagePermission = mContext.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, mContext.getPackageName());
        if(storagePermission != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2){
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Check permission, please click download again",Toast.LENGTH_SHORT).show();
                }
            });
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    PermissionUtils.requestPermissionStorage((Activity) mContext);
                }
            }, 1500);
            return;
        }
        // Each call creates its own single-thread executor. shutdown() at the end lets the
        // submitted task finish and then ends the thread, and two downloads started together run
        // on separate threads.
        ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor();
        ex.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // preTime marks when the last progress toast was shown, and curTime is
                    // refreshed for each buffer, so progress toasts appear at most once every 1.5
                    // s.
                    Calendar curTime = Calendar.getInstance();
                    Calendar preTime = Calendar.getInstance();
                    preTime.setTime(new Date());

                    URLConnection connection = new URL(videoUrl).openConnection();
                    connection.connect();
                    // getContentLength returns -1 when the server sends no length.
                    int lengthOfFile = connection.getContentLength();

                    // The video is first written under DCIM/Camera on external storage, and the
                    // directory is created if it is missing.
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()+"/Camera";
                    File directory = new File(path);

                    int count;
                    if(!directory.exists()){
                        directory.mkdirs();
                    }

                    // The name comes from the current epoch millis and always ends in .mp4.
                    String videoFileName = "Video_" + new Date().getTime() + ".mp4";
                    File videoFile = new File(directory, videoFileName);
                    try(InputStream input = connection.getInputStream()){
                        try(OutputStream output = Files.newOutputStream(videoFile.toPath())){
                            byte[] buffer = new byte[1024];
                            long total = 0;

                            while((count = input.read(buffer)) != -1){
                                total += count;
                                curTime.setTime(new Date());
                                // total is a long, so total * 100 cannot overflow an int before
                                // the division. For example, 512000 bytes of 1024000 gives "50".
                                String progress = String.valueOf((int)((total * 100) / lengthOfFile));
                                // A server that gives no length (-1) gets no progress toasts.
                                if(lengthOfFile > 0 && curTime.getTimeInMillis() - preTime.getTimeInMillis() > 1500){
                                    preTime.setTime(new Date());
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(activity, progress + "%",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                output.write(buffer, 0, count);
                            }
                            output.flush();
                        } catch (Exception writeError) {
                            // A read or write that fails partway leaves no partial file.
                            videoFile.delete();
                            throw writeError;
                        }

                        // The success toast appears once the file is written and before it is
                        // registered with the gallery, so a gallery failure after it shows an
                        // error toast as well.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(activity.getBaseContext(), successMsg, Toast.LENGTH_LONG).show();
                            }
                        });

                        // On Q and later, the video is copied into Movies through MediaStore and
                        // the DCIM copy is deleted. If insert returns null, the DCIM file stays in
                        // place. On earlier levels, the DCIM file is kept and registered by its
                        // path.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // For Android 10 and above, use MediaStore API to save video to gallery
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
                            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                            Uri uri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                            if (uri != null) {
                                try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                                    Files.copy(videoFile.toPath(), out);
                                }
                                // The gallery now holds the video, so the download is not kept twice.
                                Files.delete(videoFile.toPath());
                            }
                        } else {
                            // For devices running Android 9 and below, insert into MediaStore
                            values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
                            activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                            // Refresh the gallery
                            MediaScannerConnection.scanFile(
                                    activity,
                                    new String[]{videoFile.getAbsolutePath()},
                                    new String[]{"video/mp4"},
                                    null);
                        }
                    } catch (Exception storageError) {
                        // The toast below tells the user of the failure.
                        Log.e("DownloadVideo", "Saving the video failed", storageError);
                        // Rethrown so that the outer catch shows e.toString() to the user as a
                        // toast.
                        throw storageError;
                    }
                } catch(final Exception e){
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity,e.toString(),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });
        ex.shutdown();
    }

    @JavascriptInterface
    public void onUrlChange(String urlchange) {
        Log.d("hydrated", "onUrlChange" + urlchange);
    }

    @JavascriptInterface
    public String getData(){

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("PhoneType", "Android");
            jsonObject.put("Token", GlobalData.getGcmToken());
            jsonObject.put("IMEI", GlobalData.getIMEI());
            jsonObject.put("Version", String.valueOf(EupUtils.VERSION));
            jsonObject.put("BundleId", "com.belmevex.vn");
            Log.d("Param_jsonObject", jsonObject.toString());
            return jsonObject.toString();

        } catch (Exception e) {
            Log.d("getData", "Exception:" + e.getMessage());

            return "";
        }


    }

    @JavascriptInterface
    public void setAppBadgeCount(int count) {
        BadgeManager.updateBadgeCount(this.mContext, count);
    }

    /**
     * MediaPlayer.create returns null when the resource cannot be prepared, and then nothing
     * plays. Each call gets its own player, which releases itself on completion, so overlapping
     * alerts play together.
     */
    private void playSound(int resId){
        MediaPlayer mediaPlayer = MediaPlayer.create(mContext, resId);
        if(mediaPlayer == null) return;

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    /**
     * Needs all five fields. getString throws at the first missing one, so any setters before it
     * have already run, the later ones do not, and logUserCrashlytics is skipped.
     */
    public void listenActionLogin(JSONObject obj) {
        try {
            GlobalData.setTeam_ID(obj.getString("Team_ID"));
            GlobalData.setCust_ID(obj.getString("Cust_ID"));
            GlobalData.setCust_IMID(obj.getString("Cust_IMID"));
            GlobalData.setCust_Name(obj.getString("Cust_Name"));
            GlobalData.setWeb_Version(obj.getString("Web_Version"));
            activity.logUserCrashlytics();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the settings object in GlobalData and also hands its string form to the activity to
     * save.
     */
    public void listenActionSetting(JSONObject obj) {
        GlobalData.setOptions(obj);
        activity.saveSetting(obj.toString());
        if(obj != null){
            Log.d("optionsJSON",obj.toString());
        }
    }

    /**
     * Builds a map URL from the vehicle's coordinates, always writing the Y value before the X
     * value. Log_GISY and Log_GISX are required, because obj.get throws JSONException without
     * them. With Y 10.7, X 106.6 and no start point, the URL is
     * ".../dir/?api=1&origin=&destination=10.7,106.6&travelmode=driving". Any isDirection other
     * than exactly "true" gives ".../search/?api=1&query=10.7,106.6" instead.
     */
    public void listenActionCarStatus(JSONObject obj) {
        try{
            String origin = "origin=";
            if(obj.has("LogStart_GISX") && obj.has("LogStart_GISY")){
                origin = "origin="+Objects.toString(obj.get("LogStart_GISY"), "")+","+Objects.toString(obj.get("LogStart_GISX"), "");
            }

            String isDirection = "true";
            String from = "query="+Objects.toString(obj.get("Log_GISY"), "")+","+Objects.toString(obj.get("Log_GISX"), "");
            String to = "destination="+Objects.toString(obj.get("Log_GISY"), "")+","+Objects.toString(obj.get("Log_GISX"), "");
            if(obj.has("isDirection")){
                isDirection = Objects.toString(obj.get("isDirection"), "true");
            }

            String waypoints = "";
            // Waypoints are joined with "|", as in "1,2|3,4", and are appended to either URL form.
            if (obj.has("waypoints")){
                JSONArray waypointsArray = obj.getJSONArray("waypoints");
                for (int i = 0; i < waypointsArray.length(); i++) {
                    JSONObject waypoint = waypointsArray.getJSONObject(i);
                    waypoints += Objects.toString(waypoint.get("GISY"),"") +","+Objects.toString(waypoint.get("GISX"), "");
                    if(i < waypointsArray.length() -1){
                        waypoints += "|";
                    }
                }
            }

            String mapUri = "";
            if(isDirection.equals("true")){
                mapUri = "https://www.google.com/maps/dir/?api=1&"+origin+"&"+to+"&travelmode=driving";
            }else{
                mapUri = "https://www.google.com/maps/search/?api=1&"+from;
            }

            if(!waypoints.isEmpty()){
                mapUri += "&waypoints="+waypoints;
            }
            Uri gmapIntentUri = Uri.parse(mapUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmapIntentUri);
            // Sends the intent to the maps app's activity. If that app is absent, startActivity
            // throws an exception that is not a JSONException, and listenAction's catch handles
            // it.
            mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            activity.startActivity(mapIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String checkNfc() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("success", true);
        if(MainActivity.nfcAdapter == null )
        {
            json.put("success", false);
            json.put("code", "NFC-ERR-1");
        }

        if(MainActivity.nfcAdapter != null && !MainActivity.nfcAdapter.isEnabled() )
        {
            json.put("success", false);
            json.put("code", "NFC-ERR-2");
        }
        return json.toString();
    }

    @JavascriptInterface
    public void writeNfc(String data) throws JSONException{
        NfcService.writeToTag(data);
    }
}
