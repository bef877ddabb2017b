/*
 * Robolectric tests for RatePage that set up the device (a forced SDK_INT, a shadowed
 * ActivityManager total memory, or display qualifiers), then build the activity and check its
 * screen, CPU, RAM and battery score fields and button labels. Battery health arrives as
 * ACTION_BATTERY_CHANGED broadcasts, which are delivered by idling the main looper. Device values
 * are always set before the activity is built, and the forced SDK_INT is put back after each test.
 */
package com.melsaren.cgate.systemrepairforandroid2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RatePageTest {

    /**
     * Captured when the test instance is created, before any test overwrites the static field.
     */
    private final int sdkInt = Build.VERSION.SDK_INT;

    @After
    public void restoreSdkInt() {
        // SDK_INT is a static field, so without this a level forced by openAtApiLevel would carry
        // into the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    }

    private static RatePage open() {
        // setup() takes the activity through creation to resume, so anything RatePage reads at
        // start-up is already read when this returns.
        return Robolectric.buildActivity(RatePage.class).setup().get();
    }

    private static RatePage openAtApiLevel(int level) {
        // Set before building, so RatePage sees the forced level during its own setup.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
        return open();
    }

    private static void setTotalMemoryMb(long mb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // mb is a long, so the product is computed in long: 3 * 1024 MB gives 3221225472 bytes
        // without int overflow.
        info.totalMem = mb * 1024 * 1024;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private static void sendBatteryChanged(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receiver; without it the assertions would run before the
        // broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sendHealth(int health) {
        // "health" is the key of BatteryManager.EXTRA_HEALTH.
        sendBatteryChanged(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("health", health));
    }

    /** Presses Rate and lets the timer run until Rate is clickable again. */
    private static void rate(RatePage page) throws InterruptedException {
        page.rateButton.performClick();
        // The press must disable Rate at once; the loop below then waits for it to come back.
        assertFalse(page.rateButton.isClickable());
        // At most 2000 rounds of 5 ms, about 10 seconds, and it returns quietly on timeout, so
        // callers assert clickability themselves.
        for (int i = 0; i < 2000 && !page.rateButton.isClickable(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(RatePage page, int id) {
        return ((Button) page.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithEachScoreUnrated() {
        RatePage page = open();

        assertEquals("SCREEN: -", text(page, R.id.button_screen));
        assertEquals("CPU: -", text(page, R.id.button_cpu));
        assertEquals("RAM: -", text(page, R.id.button_ram));
        assertEquals("BATTERY: -", text(page, R.id.button_battery));
        assertTrue(page.findViewById(R.id.button_rate).isClickable());
    }

    @Test
    public void rateCountsEachScoreUpToItself() throws InterruptedException {
        // 3 * 1024 MB with API 28 and good health should give RAM 90, CPU 100 and battery 90.
        setTotalMemoryMb(3 * 1024);
        RatePage page = openAtApiLevel(28);
        sendHealth(BatteryManager.BATTERY_HEALTH_GOOD);

        rate(page);

        assertEquals("Screen Rate: %80", text(page, R.id.button_screen));
        assertEquals("CPU Rate: %100", text(page, R.id.button_cpu));
        assertEquals("Battery Rate: %90", text(page, R.id.button_battery));
        assertEquals("RAM Rate: %90", text(page, R.id.button_ram));
        assertTrue(page.rateButton.isClickable());
    }

    @Test
    public void aScoreOfZeroOrBelowLeavesItsButton() throws InterruptedException {
        RatePage page = open();
        // Unknown health scores -1, and the runner's default SDK level is expected to score 0 or
        // below, so both buttons keep their unrated text.
        sendHealth(BatteryManager.BATTERY_HEALTH_UNKNOWN);

        rate(page);

        assertEquals("CPU: -", text(page, R.id.button_cpu));
        assertEquals("BATTERY: -", text(page, R.id.button_battery));
        assertEquals("Screen Rate: %80", text(page, R.id.button_screen));
        assertTrue(page.rateButton.isClickable());
    }

    @Test
    public void batteryHealthSetsTheBatteryScore() {
        // The controller is kept so the activity can be destroyed near the end of the test.
        ActivityController<RatePage> controller = Robolectric.buildActivity(RatePage.class).setup();
        RatePage page = controller.get();
        int[][] healthToRate = {
                {BatteryManager.BATTERY_HEALTH_DEAD, 1},
                {BatteryManager.BATTERY_HEALTH_GOOD, 90},
                {BatteryManager.BATTERY_HEALTH_OVERHEAT, 30},
                {BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE, 40},
                {BatteryManager.BATTERY_HEALTH_UNKNOWN, -1},
                {BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE, -2},
        };
        for (int[] pair : healthToRate) {
            sendHealth(pair[0]);
            assertEquals(pair[1], page.batteryRate);
        }

        // Cold is absent from the table, so the score stays at the previous -2.
        sendHealth(BatteryManager.BATTERY_HEALTH_COLD);
        assertEquals(-2, page.batteryRate);
        // An intent with no health extra also leaves the score unchanged.
        sendBatteryChanged(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(-2, page.batteryRate);

        // After destroy a good-health broadcast must no longer change the score, so the activity
        // has to stop listening when destroyed.
        controller.destroy();
        sendHealth(BatteryManager.BATTERY_HEALTH_GOOD);
        assertEquals(-2, page.batteryRate);
    }

    @Test
    public void screenScoreFollowsTheDiagonal() {
        // Robolectric's display has 160 dpi per axis, so the diagonal is sqrt(w² + h²) / 160 inches.
        String[][] qualifiersToRate = {
                {"w320dp-h470dp", "80"},   // 3.55 inches
                {"w360dp-h640dp", "90"},   // 4.59 inches
                {"w380dp-h680dp", "95"},   // 4.87 inches
                {"w480dp-h800dp", "100"},  // 5.83 inches
        };
        for (String[] pair : qualifiersToRate) {
            // Qualifiers are set before each open(), and each open() builds a fresh activity that
            // reads the new display.
            RuntimeEnvironment.setQualifiers(pair[0]);
            assertEquals(pair[0], Integer.parseInt(pair[1]), open().screenRate);
        }
    }

    @Test
    public void cpuScoreFollowsTheApiLevel() {
        // 20 and 35 scoring 0, while 19 scores 50, pins which levels the CPU score leaves outside
        // its table.
        int[][] levelToRate = {
                {29, 100}, {28, 100}, {27, 95}, {26, 90}, {25, 80}, {24, 75}, {23, 70},
                {22, 60}, {21, 60}, {20, 0}, {19, 50}, {35, 0},
        };
        for (int[] pair : levelToRate) {
            assertEquals("API " + pair[0], pair[1], openAtApiLevel(pair[0]).cpuRate);
        }
    }

    @Test
    public void ramScoreFollowsTotalMemory() {
        // Pairs such as 999/1000, 1499/1500 and 3999/4000 pin each threshold as an inclusive lower
        // bound.
        long[][] megabytesToRate = {
                {999, 10}, {1000, 50}, {1499, 50}, {1500, 60}, {2000, 70}, {2500, 80}, {3000, 90},
                {3999, 90}, {4000, 98},
        };
        for (long[] pair : megabytesToRate) {
            setTotalMemoryMb(pair[0]);
            assertEquals(pair[0] + " MB", pair[1], open().ramRate);
        }
    }
}
