package com.belmevex.vn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    public static final int REQUEST_STORAGE = 200;

    /**
     * Storage permission is needed up to API 32 only. When it is missing, it is requested and
     * false is returned; the activity's permission result tells when it is granted.
     */
    public static boolean requestPermissionStorage(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        return false;
    }
}
