/*
 * Fills GlobalData with three alerts, opens the alert screen over a locked keyguard and drives it
 * by touch. Buttons and horizontal slides page through the alerts, and the open and close buttons
 * end the screen. The second alert shows only its content, so paging onto it checks that the
 * driver line hides. Each test starts from this setup with the clear flag reset to false, so the
 * tests can see closing set it.
 */
package com.belmevex.vn.activities;

import static com.belmevex.vn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;
import com.belmevex.vn.data.object.UnusualPaperForGcm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The alert screen, opened by its intent as the push service opens it. */
@RunWith(RobolectricTestRunner.class)
public class GcmtestTest {
    private Gcmtest screen;

    @Before
    public void openWithThreeAlerts() {
        List<UnusualPaperForGcm> alerts = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            UnusualPaperForGcm alert = new UnusualPaperForGcm();
            alert.setTitle("Alert " + i);
            alert.setDriver("Driver " + i);
            alert.setNumber("Info " + i);
            // Each alert gets a different day so the shown dates can be told apart; the screen
            // drops the year, as the first test checks.
            alert.setDateT("2026-12-1" + i + " 08:30:00");
            alert.setUnicode("U" + i);
            alert.setOnlyShowContent(i == 2);
            alerts.add(alert);
        }
        // The screen reads its alerts from GlobalData, so they must be in place before it is
        // built.
        GlobalData.setUnusualPaperForGcm(alerts);
        GlobalData.setGcmMsgClear(false);
        // The alert comes over the lock screen (Robolectric's unlocked keyguard can't take its null callback).
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        screen = Robolectric.buildActivity(Gcmtest.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A down then an up at the given x positions: equal positions make a tap, different ones a
     * horizontal slide.
     */
    private void touch(int id, float fromX, float toX) {
        View view = screen.findViewById(id);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void showsTheNewestAlertAndMovesThroughThem() {
        // The last alert in the list is shown first, and at the newest alert the next-alert button
        // is hidden.
        assertEquals("Alert 3", text(R.id.text_title));
        assertEquals("Driver 3", text(R.id.text_drive));
        assertEquals("12-13 08:30:00", text(R.id.text_date));
        assertEquals("3", text(R.id.btn_number));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_textadd).getVisibility());

        touch(R.id.btn_textminus, 0, 0);
        assertEquals("Alert 2", text(R.id.text_title));
        // Alert 2 shows only its content, so its driver line is hidden; the line returns on Alert
        // 1.
        assertEquals(View.GONE, screen.findViewById(R.id.text_drive).getVisibility());
        touch(R.id.btn_textminus, 0, 0);
        assertEquals("Alert 1", text(R.id.text_title));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_textminus).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_drive).getVisibility());

        touch(R.id.btn_textadd, 0, 0);
        assertEquals("Alert 2", text(R.id.text_title));
        // A leftward slide (x 200 to 100) moves to a newer alert and stops at the newest; a
        // rightward slide moves back to an older one.
        touch(R.id.slide, 200, 100);
        assertEquals("Alert 3", text(R.id.text_title));
        touch(R.id.slide, 200, 100);
        assertEquals("Alert 3", text(R.id.text_title));
        touch(R.id.slide, 100, 200);
        assertEquals("Alert 2", text(R.id.text_title));
    }

    @Test
    public void openClearsTheAlertNotificationAndCloses() throws Exception {
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under id 0 stands for the pushed alert that opening the screen must
        // clear.
        manager.notify(0, new Notification.Builder(screen, "c").setSmallIcon(R.drawable.stat_notify_alarm).build());
        touch(R.id.btn_open, 0, 0);
        // Open does not finish at once, so the test waits; afterwards no notification remains and
        // the clear flag is set.
        waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(manager).size());
        assertTrue(GlobalData.isGcmMsgClear());
    }

    @Test
    public void closeCloses() {
        // Close finishes without any wait and sets the same clear flag.
        touch(R.id.btn_close, 0, 0);
        assertTrue(screen.isFinishing());
        assertTrue(GlobalData.isGcmMsgClear());
    }
}
