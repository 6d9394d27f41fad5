/*
 * Checks the strings CarStatusUtils builds for abnormal car statuses. These are the title for each
 * status number, the labelled content for speed, idling and fence, and the temperature content,
 * whose form depends on the TemperatureSetting options in GlobalData.
 */
package com.belmevex.vn.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.belmevex.vn.R;
import com.belmevex.vn.data.global.GlobalData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Titles and texts of abnormal car statuses, as CarStatusUtils gives them to callers. */
@RunWith(RobolectricTestRunner.class)
public class CarStatusUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Statuses are given by number and turned into the type through AbnormalCarStatusType.get, so
     * each title check also goes through that lookup.
     */
    private String title(int status) {
        return CarStatusUtils.getTitleAbnormal(context, AbnormalCarStatusType.get(status));
    }

    @Test
    public void eachStatusHasItsTitle() {
        // Status 0 has an empty title, and statuses 4 and 14 share the fence title.
        assertEquals("", title(0));
        assertEquals(context.getString(R.string.Speed), title(1));
        assertEquals(context.getString(R.string.temUnusaul), title(3));
        assertEquals(context.getString(R.string.unusualFence), title(4));
        assertEquals(context.getString(R.string.fuel_pour), title(10));
        assertEquals(context.getString(R.string.fuel_withdraw), title(11));
        assertEquals(context.getString(R.string.powerOff), title(13));
        assertEquals(context.getString(R.string.unusualFence), title(14));
        assertEquals(context.getString(R.string.lost_signal_temperature), title(16));
    }

    @Test
    public void speedAndIdlingContentsGetTheirLabels() {
        assertEquals(context.getString(R.string.speed) + ":95", CarStatusUtils.getContentAbnormal(context, AbnormalCarStatusType.OverSpeed, "95"));
        // An empty idling value falls back to 30 with a seconds suffix; a given value such as 45
        // is shown without the suffix.
        assertEquals(context.getString(R.string.worktime) + ":30" + context.getString(R.string.seconds),
                CarStatusUtils.getContentAbnormal(context, AbnormalCarStatusType.Idling, ""));
        assertEquals(context.getString(R.string.worktime) + ":45", CarStatusUtils.getContentAbnormal(context, AbnormalCarStatusType.Idling, "45"));
        // Fence content is the given value unchanged.
        assertEquals("A,B", CarStatusUtils.getContentAbnormal(context, AbnormalCarStatusType.Fence, "A,B"));
    }

    @Test
    public void temperatureContentListsTheReadings() throws Exception {
        String temp = context.getString(R.string.Temp);
        String unit = context.getString(R.string.Temp2);
        // With Window on, the text starts with the cumulative time 10, then lists each reading as
        // label, value and unit; the entry xnull adds no reading.
        GlobalData.setOptions(new JSONObject("{\"TemperatureSetting\":{\"Window\":true,\"Ring\":true}}"));
        assertEquals(context.getString(R.string.cumulativeTime) + ":10," + temp + "5" + unit + "," + temp + "7" + unit,
                CarStatusUtils.getContentAbnormalTemperature(context, "{5,7,xnull}", "10"));
        // With Window off, the cumulative-time prefix is left out and the readings start the text.
        GlobalData.setOptions(new JSONObject("{\"TemperatureSetting\":{\"Window\":false,\"Ring\":true}}"));
        assertEquals(temp + "1" + unit + "," + temp + "2" + unit + "," + temp + "3" + unit + "," + temp + "4",
                CarStatusUtils.getContentAbnormalTemperature(context, "{1,2,3,4}", "10"));
    }
}
