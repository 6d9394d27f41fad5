/*
 * Builds the header control on its own, sets its title and reads it back, then counts back-button
 * clicks before and after a listener is set.
 */
package com.belmevex.vn.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.belmevex.vn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The header control as a screen would place it: its title and its back button. */
@RunWith(RobolectricTestRunner.class)
public class HeaderPanelTest {

    @Test
    public void showsItsTitleAndTellsTheListenerOfBack() {
        HeaderPanel header = new HeaderPanel(RuntimeEnvironment.getApplication());
        header.setTitle("Vehicles");
        assertEquals("Vehicles", ((TextView) header.findViewById(R.id.title)).getText().toString());

        int[] backs = {0};
        // A click before any listener is set must not throw and is not counted; only the click
        // after setOnEventListener reaches the counter.
        header.findViewById(R.id.back_btn).performClick();
        header.setOnEventListener(() -> backs[0]++);
        header.findViewById(R.id.back_btn).performClick();
        assertEquals(1, backs[0]);
    }
}
