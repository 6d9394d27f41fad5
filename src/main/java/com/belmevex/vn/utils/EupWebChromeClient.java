/*
 * Wraps a WebChromeClient that links a WebView to its Activity for file uploads and fullscreen
 * video. File requests store the WebView's callback and start a picker activity, and the Activity
 * must forward its result to onActivityResult, which passes the chosen URI back and clears the
 * callback. Fullscreen views go into a container in the activity layout; landscape orientation and
 * hidden system bars are set on show and undone on hide.
 */
package com.belmevex.vn.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.belmevex.vn.R;

public class EupWebChromeClient {

    private Activity activity;
    /**
     * Callback for the single-URI openFileChooser overloads, answered under
     * FILECHOOSER_RESULTCODE.
     */
    private ValueCallback<Uri> mUploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 101;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Callback for onShowFileChooser, answered under REQUEST_SELECT_FILE; at most one is pending
     * at a time.
     */
    public ValueCallback<Uri[]> uploadMessage;

    WebChromeClient mWebChromeClient = new WebChromeClient() {
        // Each openFileChooser overload stores its callback and opens an image-only picker under
        // FILECHOOSER_RESULTCODE.
        protected void openFileChooser(ValueCallback uploadMsg, String acceptType)
        {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }
        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams)
        {
            // A request still pending is answered with null first, so the WebView does not wait
            // forever on a callback that is about to be replaced.
            if(uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try
            {
                activity.startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e)
            {
                // On false the WebView uses its own handling and this callback must not be
                // invoked, so the stored reference is dropped.
                uploadMessage = null;
                Toast.makeText(activity.getBaseContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }

            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
        {
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg)
        {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

        }
        // Fullscreen state: the shown view and the orientation, UI flags, callback and container
        // needed to restore the screen on hide.
        private View mCustomView;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
        private CustomViewCallback mCustomViewCallback;
        private FrameLayout mFullScreenContainer;
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // A second show while a view is already shown only hides the current one; the new view
            // is not added.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }
            mCustomView = view;
            // Saved before anything changes, so onHideCustomView can put back the exact earlier
            // flags and orientation.
            mOriginalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            mOriginalOrientation = activity.getRequestedOrientation();
            mCustomViewCallback = callback;
            // The activity layout must contain a FrameLayout with this id, otherwise addView below
            // fails on null.
            mFullScreenContainer = activity.findViewById(R.id.fullscreen_custom_content);
            mFullScreenContainer.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mFullScreenContainer.setVisibility(View.VISIBLE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Android 11 and later hide the bars through WindowInsetsController; older versions
            // use the deprecated visibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // For Android 11+
                activity.getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = activity.getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } else {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

        }
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Returns early when nothing is shown, which also makes a repeated hide harmless.
            if (mCustomView == null)
                return;
            mFullScreenContainer.removeView(mCustomView);
            mFullScreenContainer.setVisibility(View.GONE);
            mCustomView = null;
            activity.setRequestedOrientation(mOriginalOrientation);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // For Android 11+
                activity.getWindow().setDecorFitsSystemWindows(true);
                WindowInsetsController controller = activity.getWindow().getInsetsController();
                if (controller != null) {
                    controller.show(WindowInsets.Type.systemBars());
                }
            } else {
                activity.getWindow().getDecorView()
                        .setSystemUiVisibility(mOriginalSystemUiVisibility);
            }
            // Tells the WebView the view is gone; the callback is cleared so it is called only
            // once.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }
        }
    };

    public WebChromeClient getWebChromeClient () {
        return this.mWebChromeClient;
    }

    public EupWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // REQUEST_SELECT_FILE answers uploadMessage; FILECHOOSER_RESULTCODE, from the legacy
        // openFileChooser overloads, answers mUploadMessage.
        if(requestCode == REQUEST_SELECT_FILE)
        {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            uploadMessage = null;
        }
        else if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if (mUploadMessage == null)
                return;
            // A cancelled pick or a missing intent gives null, which lets the page know that no
            // file was chosen.
            mUploadMessage.onReceiveValue(intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData());
            mUploadMessage = null;
        }
    }
}
