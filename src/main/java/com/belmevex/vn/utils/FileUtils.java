/*
 * Decodes base64 data, optionally a data URI, into a file in Downloads and then shows a toast and
 * a notification that opens it. If storage permission is missing, the request is kept in static
 * fields and the save stops; reConvertBase64StringToFileAndStore replays it once permission is
 * granted. Android 10 and later write through MediaStore, while older versions write to the public
 * Downloads folder directly.
 */
package com.belmevex.vn.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Single pending save shared by all callers: a second denied request overwrites the first, and
     * a finished save clears all three.
     */
    private static String cacheBase64DataIfNotGranted;
    private static String cacheFileNameIfNotGranted;
    private static String cacheImageTypeIfNotGranted;

    public static void convertBase64StringToFileAndStore (Activity activity, String base64Data, String fileName, String imageType) throws IOException {
        String downloadedText = activity.getString(R.string.file_download);
        // Uses the localized "file downloaded" text as the message title.
        convertBase64StringToFileAndStore(activity, base64Data, fileName, imageType, downloadedText);
    }

    public static void convertBase64StringToFileAndStore (Activity activity, String base64Data, String fileName, String imageType, String downloadedText) throws IOException {
        String fileNameAndPath = "";
        // Stops when permission is not yet granted; the fields hold the request until
        // reConvertBase64StringToFileAndStore is called.
        if (!PermissionUtils.requestPermissionStorage(activity)) {
            cacheBase64DataIfNotGranted = base64Data;
            cacheFileNameIfNotGranted = fileName;
            cacheImageTypeIfNotGranted = imageType;
            return;
        }
        // Strips any data URI header up to ";base64,", so "data:image/png;base64,AAAA" leaves
        // "AAAA"; data without a header is decoded as given.
        if (base64Data.startsWith("data:")) {
            if (base64Data.startsWith("data:image/")) {
                // The data URI prefix is removed whatever subtype it names, such as jpeg data
                // saved as jpg.
                base64Data = base64Data.replaceFirst("data:image/.*;base64,", "");
            } else if (base64Data.startsWith("data:application/")){
                base64Data = base64Data.replaceFirst("data:application/.*;base64,", "");
            }else {
                base64Data = base64Data.replaceFirst("data:.*;base64,", "");
            }
        }
        // Base64.decode throws IllegalArgumentException on bad input, and that goes up to the
        // caller.
        byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);

        File file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            ContentResolver resolver = activity.getContentResolver();
            // Inserts a new Downloads row under the given display name.
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            try (OutputStream stream = resolver.openOutputStream(uri)) {
                stream.write(decodedBytes);
                stream.flush();
            }

            // Convert uri to file path to check exist
            file = new File(getPath(uri, activity));
        } else {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            fileNameAndPath = downloadDir.getPath() + "/" + fileName;
            file = new File(fileNameAndPath);
            // Rejects a name that resolves outside Downloads, such as "../x.txt", before anything
            // is written.
            if (!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // Passing false overwrites any existing file with the same name.
            try (FileOutputStream stream = new FileOutputStream(file, false)) {
                stream.write(decodedBytes);
                stream.flush();
            }
        }
        if (file.exists()) {
            Toast.makeText(activity, downloadedText + " " + fileName + "!", Toast.LENGTH_SHORT).show();
            sendNotification(activity, downloadedText, fileName, imageType, file);
        } else {
            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
        }
        // Clearing the fields after an attempt stops a later replay from saving the same file
        // again.
        cacheBase64DataIfNotGranted = null;
        cacheFileNameIfNotGranted = null;
        cacheImageTypeIfNotGranted = null;
    }
    private static void sendNotification(Activity activity, String downloadedText, String fileName, String imageType, File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The MIME type is set for xlsx and xls, and any other extension is looked up in
        // MimeTypeMap, so "pdf" gives application/pdf.
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file), imageType.equals("xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" : imageType.equals("xls") ? "application/vnd.ms-excel" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(imageType));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Uses the fixed request code 1 with FLAG_CANCEL_CURRENT, so each new download cancels the
        // previous PendingIntent and keeps only the latest file.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                activity, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel("ConvertBase64ToFileAndStore", "name", NotificationManager.IMPORTANCE_LOW);
        // Falls back to the bundled logo when GlobalData returns 0 for the small icon.
        int icon = GlobalData.getId(GlobalData.picType.smalldog);
        if (icon== 0) icon = R.drawable.doglogo;
        Notification notification = new Notification.Builder(activity, "ConvertBase64ToFileAndStore")
                .setContentText(fileName)
                .setContentTitle(downloadedText)
                .setContentIntent(pendingIntent)
                .setChannelId("ConvertBase64ToFileAndStore")
                .setSmallIcon(icon)
                .build();
        if (notificationManager != null) {
            // Creating a channel that already exists does nothing, so calling this on every save
            // is harmless.
            notificationManager.createNotificationChannel(notificationChannel);
            // The fixed id 1 makes each new download replace the previous notification.
            notificationManager.notify(1, notification);
        }
    }
    public static void reConvertBase64StringToFileAndStore (MainActivity activity) {
        try {
            // Replays only when a complete request is stored; an IOException during the replay is
            // shown as a toast.
            if (cacheBase64DataIfNotGranted != null && cacheFileNameIfNotGranted != null && cacheImageTypeIfNotGranted != null) {
                convertBase64StringToFileAndStore(activity, cacheBase64DataIfNotGranted, cacheFileNameIfNotGranted, cacheImageTypeIfNotGranted);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error store file!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns the DATA column for the URI, or null when the query returns no cursor.
     */
    private static String getPath(Uri contentUri, Activity activity) {
        String[] proj = { MediaStore.Files.FileColumns.DATA };
        Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }
}
