/*
 * Displays the push items held in GlobalData one at a time, over the lock screen, showing title,
 * driver, number and a shortened date. onCreate takes the list, starts at the last index, binds
 * the views and sets which arrows are visible. A single touch listener then steps shownIndex with
 * the add and minus buttons or a horizontal swipe on the slide area, refilling the same fields and
 * calling showOnlyContent each time. Close sets GcmMsgClear and finishes. Open cancels
 * notification id 0 and runs MyRunnablelogin on a background thread, which sets GcmMsgClear,
 * stores the list back into GlobalData and finishes.
 */
package com.belmevex.vn.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Shows the queued push items one at a time over the lock screen; shownIndex is the index of the
 * one shown, count is how many there are.
 */
public class Gcmtest extends Activity {
    Button btn_number, btn_open, btn_textminus, btn_textadd, btn_close;
    /**
     * count is read once in onCreate from the list size and is not refreshed if the global list
     * changes later; backusecount is read after setBackusecount.
     */
    int count, backusecount, shownIndex;
    TextView text_title, text_drive, text_date, text_Num;
    NotificationManager m_NotificationManager;
    List<UnusualPaperForGcm> unusualPaperForGcm;
    LinearLayout slide;
    /**
     * startX and endX hold the x positions, in pixels relative to the slide view, of the last down
     * and up touches on it.
     */
    int startX = 0;
    int endX = 0;
    String dtend;
    RelativeLayout rlMain;
    int backUseCountCopy = 0;
    ViewGroup.LayoutParams textNumLayoutParams;
    /**
     * hh in the pattern gives the hour on a 12-hour clock; this formatter is used only to fill
     * dtend.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    /**
     * One listener serves the four buttons and the slide area, picked by view id. Each button
     * swaps to a pressed image on down and back to its idle image on up, and acts only on up.
     */
    private View.OnTouchListener btnListener = new View.OnTouchListener() {
        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (v.getId()) {
                case R.id.btn_close:

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        btn_close.setBackgroundResource(R.drawable.close_no);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        btn_close.setBackgroundResource(R.drawable.close);
                        GlobalData.setGcmMsgClear(true);
                        finish();
                    }
                    break;
                case R.id.btn_open:

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        btn_open.setBackgroundResource(R.drawable.ok_no);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        btn_open.setBackgroundResource(R.drawable.ok);
                        clearNotification();
                        new Thread(new MyRunnablelogin()).start();
                    }
                    break;
                case R.id.btn_textadd:

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        btn_textadd.setBackgroundResource(R.drawable.textadd_ok);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        btn_textadd.setBackgroundResource(R.drawable.textadd_no);
                        // Stops at the last index; add is hidden once shownIndex reaches count - 1,
                        // so the user cannot step past the end.
                        if (shownIndex < count - 1) {
                            btn_textminus.setVisibility(View.VISIBLE);
                            btn_textadd.setVisibility(View.VISIBLE);
                            shownIndex++;
                        } else {
                            break;
                        }
                        if (shownIndex == count - 1) {
                            btn_textadd.setVisibility(View.GONE);
                        }
                        // The date shown is the second and third fields of getDateT split on '-',
                        // so a value shaped like yyyy-MM-dd shows only MM-dd and whatever follows
                        // it. A value with fewer than two dashes throws here, outside any catch.
                        final UnusualPaperForGcm unusual = unusualPaperForGcm.get(shownIndex);
                        text_title.setText(unusual.getTitle());
                        text_drive.setText(unusual.getDriver());
                        text_Num.setText(unusual.getNumber());
                        String[] strDate = unusual.getDateT().split("-");
                        String showDate = strDate[1] + "-" + strDate[2];
                        text_date.setText(showDate);
                        showOnlyContent(unusual.isOnlyShowContent());
                    }
                    break;
                case R.id.btn_textminus:

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        btn_textminus.setBackgroundResource(R.drawable.textminus_ok);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        btn_textminus.setBackgroundResource(R.drawable.textminus_no);
                        // Minus mirrors add: it stops at index 0 and hides itself there, and
                        // reshows add because a lower index is never the last one.
                        if (shownIndex < 1) {
                            break;
                        } else {
                            btn_textminus.setVisibility(View.VISIBLE);
                            btn_textadd.setVisibility(View.VISIBLE);
                            shownIndex--;
                        }
                        if (shownIndex == 0) {
                            btn_textminus.setVisibility(View.GONE);
                        }
                        final UnusualPaperForGcm unusual = unusualPaperForGcm.get(shownIndex);
                        text_title.setText(unusual.getTitle());
                        text_drive.setText(unusual.getDriver());
                        text_Num.setText(unusual.getNumber());
                        String[] strDate = unusual.getDateT().split("-");
                        String showDate = strDate[1] + "-" + strDate[2];
                        text_date.setText(showDate);
                        showOnlyContent(unusual.isOnlyShowContent());
                    }
                    break;
                // Returning true on down lets this view receive the matching up. A swipe counts
                // only when x moves more than 5 pixels. For example, down at 100 and up at 90
                // gives 10, so it is a left swipe and moves to the next index like add, while up
                // at 110 moves back like minus. A move of 5 or less changes nothing.
                case R.id.slide:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = (int) event.getX();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        endX = (int) event.getX();
                        if (startX - endX > 5) {
                            if (shownIndex < count - 1) {
                                btn_textminus.setVisibility(View.VISIBLE);
                                btn_textadd.setVisibility(View.VISIBLE);
                                shownIndex++;
                            } else {
                                // At the last index a left swipe returns without changing the
                                // shown item.
                                return false;
                            }
                            if (shownIndex == count - 1) {
                                btn_textadd.setVisibility(View.GONE);
                            }
                            final UnusualPaperForGcm unusual = unusualPaperForGcm.get(shownIndex);
                            text_title.setText(unusual.getTitle());
                            text_drive.setText(unusual.getDriver());
                            text_Num.setText(unusual.getNumber());
                            String[] strDate = unusual.getDateT().split("-");
                            String showDate = strDate[1] + "-" + strDate[2];
                            text_date.setText(showDate);
                            showOnlyContent(unusual.isOnlyShowContent());
                            return false;
                        } else if (endX - startX > 5) {
                            if (shownIndex < 1) {
                                return true;
                            } else {
                                btn_textminus.setVisibility(View.VISIBLE);
                                btn_textadd.setVisibility(View.VISIBLE);
                                shownIndex--;
                            }
                            if (shownIndex == 0) {
                                btn_textminus.setVisibility(View.GONE);
                            }
                            final UnusualPaperForGcm unusual = unusualPaperForGcm.get(shownIndex);
                            text_title.setText(unusual.getTitle());
                            text_drive.setText(unusual.getDriver());
                            text_Num.setText(unusual.getNumber());
                            String[] strDate = unusual.getDateT().split("-");
                            String showDate = strDate[1] + "-" + strDate[2];
                            text_date.setText(showDate);
                            showOnlyContent(unusual.isOnlyShowContent());
                            return true;
                        } else {
                            return true;
                        }
                    }
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        if (GlobalData.isSmallText()) {
            Resources res = super.getResources();
            Configuration config = new Configuration();
            config.setToDefaults();
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        // Country type "1" selects the gcmtest_vn layout. Both layouts are searched for the same
        // view ids below, so each needs them all.
        if (GlobalData.getCountryType().equals("1")) {
            setContentView(R.layout.gcmtest_vn);
        } else setContentView(R.layout.gcmtest);

        unusualPaperForGcm = GlobalData.getUnusualPaperForGcm();
        count = unusualPaperForGcm.size();
        // Starts on the newest item, the last index; with an empty list shownIndex is -1 and setup
        // stops before any view is bound.
        shownIndex = count - 1;
        if (shownIndex < 0 || shownIndex > unusualPaperForGcm.size() - 1) return;
        final UnusualPaperForGcm unusual = unusualPaperForGcm.get(shownIndex);
        btn_number = findViewById(R.id.btn_number);
        btn_textminus = findViewById(R.id.btn_textminus);
        btn_open = findViewById(R.id.btn_open);
        btn_textadd = findViewById(R.id.btn_textadd);
        btn_close = findViewById(R.id.btn_close);
        text_title = findViewById(R.id.text_title);
        text_drive = findViewById(R.id.text_drive);
        text_date = findViewById(R.id.text_date);
        text_Num = findViewById(R.id.text_Num);
        // Saves the number's layout params from the inflated layout before anything changes them,
        // so showOnlyContent can restore them after swapping in weighted params.
        textNumLayoutParams = text_Num.getLayoutParams();
        slide = findViewById(R.id.slide);
        btn_open.setOnTouchListener(btnListener);
        btn_close.setOnTouchListener(btnListener);
        btn_textminus.setOnTouchListener(btnListener);
        btn_textadd.setOnTouchListener(btnListener);
        slide.setOnTouchListener(btnListener);

        // GlobalData is updated by setBackusecount before its value is copied into both counters.
        GlobalData.setBackusecount();
        backusecount = GlobalData.getBackusecount();
        backUseCountCopy = backusecount;
        showOnlyContent(unusual.isOnlyShowContent());
        btn_number.setText(String.valueOf(count));
        // The icon's resource id comes from GlobalData.getId for the smalldog picture type and is
        // drawn at its intrinsic size to the left of the title.
        Drawable smallIcon = getResources().getDrawable(GlobalData.getId(GlobalData.picType.smalldog));
        text_title.setCompoundDrawablesWithIntrinsicBounds(smallIcon, null, null, null);
        text_title.setText(unusual.getTitle());
        text_drive.setText(unusual.getDriver());
        text_Num.setText(unusual.getNumber());
        String[] strDate = unusual.getDateT().split("-");
        String showDate = strDate[1] + "-" + strDate[2];
        text_date.setText(showDate);

        // With one item, the count badge and both arrows are hidden. Otherwise only add is hidden,
        // because the start is the last index and minus is left to step back.
        if (count == 1) {
            btn_number.setVisibility(View.GONE);
            btn_textadd.setVisibility(View.GONE);
            btn_textminus.setVisibility(View.GONE);
        } else btn_textadd.setVisibility(View.GONE);

        // From API 27, the activity's own show-when-locked and turn-screen-on calls plus
        // requestDismissKeyguard are used. Older versions set the matching window flags instead,
        // and also keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.requestDismissKeyguard(this, null);
        } else {

            final Window win = getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

    }

    /**
     * When true, hides driver and date and gives the number the full weighted width; when false,
     * shows them again and restores the number's layout params.
     */
    private void showOnlyContent(boolean toggle) {
        if (toggle) {
            text_drive.setVisibility(View.GONE);
            text_date.setVisibility(View.GONE);
            LinearLayout.LayoutParams textNumParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            text_Num.setLayoutParams(textNumParams);
        } else {
            text_drive.setVisibility(View.VISIBLE);
            text_date.setVisibility(View.VISIBLE);
            text_Num.setLayoutParams(textNumLayoutParams);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Cancels only the notification posted with id 0 and no tag.
     */
    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }

    /**
     * Any request that returns RESULT_OK clears the start time to an empty string and closes this
     * screen; the request code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            GlobalData.setGcmstarttime("");
            finish();
        }
    }

    /**
     * Runs off the UI thread. It gathers each item's getUnicode into a HashSet, so repeated codes
     * appear once, and appends each to strDate followed by a fixed separator. It then records the
     * current time in dtend, sets GcmMsgClear, writes the same list back to GlobalData and
     * finishes. Any exception is only logged.
     */
    public class MyRunnablelogin implements Runnable {

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            try {

                HashSet<String> gcmMsgTemp = new HashSet<String>();
                String strDate = "";
                for (int i = 0; i < unusualPaperForGcm.size(); i++) {
                    UnusualPaperForGcm unusualPaper = unusualPaperForGcm.get(i);
                    gcmMsgTemp.add(unusualPaper.getUnicode());
                }

                // HashSet iteration order is unspecified, so the joined order need not match the
                // list order.
                for (String key : gcmMsgTemp) {
                    strDate = strDate + key + "???";
                }
                strDate.replaceAll("[???]+$", "");
                Date dt = new Date();
                dtend = sdf.format(dt);
                GlobalData.setGcmMsgClear(true);
                GlobalData.setUnusualPaperForGcm(unusualPaperForGcm);
                finish();
            } catch (Exception e) {
                Log.d("eupError_Login_Gcm", e.toString());
            }
        }
    }

}
