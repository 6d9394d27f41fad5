/*
 * Helpers for the Robolectric tests: start MainActivity through its full lifecycle, reach the
 * WebView's "Android" bridge and last loaded URL, find an unused port, and pump the main looper
 * while work runs on other threads. MediaStoreProvider is registered under MediaStore's authority
 * by install. insert picks a file path under the public directory named by RELATIVE_PATH and
 * returns a URI whose id is that path's index in `files`. openFile and query resolve the id back
 * to the same file, so ids mean something only to the instance that issued them.
 */
package com.belmevex.vn;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app's parts as the platform does, and plays the device's media store. */
public final class TestSupport {
    private TestSupport() {
    }

    public static MainActivity startMain(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static SendToJS bridge(MainActivity activity) {
        // The cast fails with ClassCastException if the registered interface is not a SendToJS.
        return (SendToJS) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    public static String lastPageUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** A port on this machine where nothing listens. */
    public static int closedPort() throws IOException {
        // Binding port 0 takes a free port, and closing the socket frees it again, so nothing
        // listens on the returned port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds. It returns quietly when time runs out, so
        // callers assert the condition afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Runs tasks that other threads have posted to the main looper, such as callbacks and
            // toasts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The device's media store: each inserted row is a file under the public directory it names. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The index of each file is its row id; tests read the list to see what was saved.
         */
        final List<File> files = new ArrayList<>();

        public static MediaStoreProvider install() {
            return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File dir = Environment.getExternalStoragePublicDirectory(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // Only the directory is made here. With "w" the file is created when openFile opens
            // it.
            dir.mkdirs();
            files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            // Ids run from 0, so the first insert returns id 0.
            return ContentUris.withAppendedId(uri, files.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An id this instance never issued throws IndexOutOfBoundsException.
            File file = files.get((int) ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Always answers with the DATA column alone, holding the file's absolute path,
            // whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{files.get((int) ContentUris.parseId(uri)).getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // delete and update touch nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
