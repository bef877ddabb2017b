package com.melsaren.cgate.systemrepairforandroid2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatePageTest {

    private static String text(RatePage page, int id) {
        return ((Button) page.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithEachScoreUnrated() {
        RatePage page = Robolectric.buildActivity(RatePage.class).setup().get();

        assertEquals("SCREEN: -", text(page, R.id.button_screen));
        assertEquals("CPU: -", text(page, R.id.button_cpu));
        assertEquals("RAM: -", text(page, R.id.button_ram));
        assertEquals("BATTERY: -", text(page, R.id.button_battery));
        assertTrue(page.findViewById(R.id.button_rate).isClickable());
    }
}
