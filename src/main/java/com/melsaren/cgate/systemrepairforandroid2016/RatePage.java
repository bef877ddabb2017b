/*
 * Scores four device traits and animates each score as a percentage on its own button. On creation
 * it computes the screen, CPU and RAM scores once, from display metrics, the API level and total
 * memory. It also registers a receiver that sets the battery score from battery-changed
 * broadcasts. Pressing the rate button starts a 5 ms timer whose task runs on the UI thread and
 * counts up the screen, CPU, battery and RAM buttons in that order through the shared tick and
 * phase fields, then cancels itself and re-enables the button.
 */
package com.melsaren.cgate.systemrepairforandroid2016;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class RatePage extends AppCompatActivity {

    /**
     * Target values the timer animation counts up to; batteryRate stays 0 until a broadcast sets
     * it and may be negative.
     */
    int screenRate = 0;
    int cpuRate = 0;
    int batteryRate = 0;
    long ramRate = 0;
    /**
     * Compared with tick once phase passes 4; the final phase change resets tick to 0, so the
     * match happens on that same callback.
     */
    byte stopTick = 0;
    /**
     * tick counts callbacks within the current phase; phase picks the button being animated (1 to
     * 4), 5 means finished, and 0 is set after the timer stops.
     */
    int tick = 0;
    int phase = 1;
    Button screenButton;
    Button cpuButton;
    Button batteryButton;
    Button ramButton;
    Button rateButton;
    Timer timer;
    private int sdkVersion;
    private String versionName = "";
    private Context appContext;
    /**
     * Set when reading display metrics throws, in which case the screen score is 0.
     */
    boolean metricsFailed;


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        appContext.unregisterReceiver(healthReceiver);
        // Timer is null if the rate button was never pressed; cancelling stops callbacks that
        // would still update this activity's buttons.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Overwrites batteryRate on every battery-changed broadcast; the negative scores are skipped
     * by the animation because tick 1 already exceeds them, so the battery button keeps its
     * placeholder.
     */
    private BroadcastReceiver healthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A missing extra defaults to 0, which none of the cases match.
            int health = intent.getIntExtra("health", 0);

            // cold and unrecognised values leave the rate unchanged
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    batteryRate = 1;
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    batteryRate = 90;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    batteryRate = 30;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    batteryRate = 40;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    batteryRate = -1;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    batteryRate = -2;
                    break;
            }
        }
    };

    private int computeScreenRate() {
        int result = 0;

        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            double wi = width / dm.xdpi;
            double hi = height / dm.ydpi;
            double x = Math.pow(wi, 2);
            double y = Math.pow(hi, 2);
            // Diagonal in inches from physical width and height: 720x1280 px at 320 dpi gives 2.25
            // and 4.0 inches, a diagonal of about 4.59, which scores 90.
            double screenInches = Math.sqrt(x + y);

            // Under 4 inches scores 80, up to 4.7 scores 90, below 5.0 scores 95, otherwise 100;
            // 1080x1920 at 440 dpi measures about 5.01 and scores 100.
            if (screenInches < 4)
                result = 80;
            else if (screenInches >= 4 && screenInches <= 4.7)
                result = 90;
            else if (screenInches == 4.7 || screenInches < 5.0)
                result = 95;
            else
                result = 100;
        } catch (Exception ex) {
            // The failure is only recorded; result stays 0.
            metricsFailed = true;
        }

        return result;
    }

    /**
     * Scores by platform API level, not by measuring the processor: 28 or 29 give 100, 21 and 22
     * give 60, 12 to 19 give 50, and levels outside the listed ones stay 0. It refreshes
     * sdkVersion first.
     */
    private int computeCpuRate() {
        resolveAndroidVersion();
        int result = 0;

        if (sdkVersion == 29 || sdkVersion == 28)
            result = 100;
        else if (sdkVersion == 27)
            result = 95;
        else if (sdkVersion == 26) // oreo
            result = 90;
        else if (sdkVersion == 25)
            result = 80;
        else if (sdkVersion == 24)
            result = 75;
        else if (sdkVersion == 23)
            result = 70;
        else if (sdkVersion == 22 || sdkVersion == 21)
            result = 60;
        else if (sdkVersion < 20 && sdkVersion > 11) // Honeycomb to KitKat
            result = 50;

        return result;
    }

    /**
     * Stores the running API level in sdkVersion, which computeCpuRate reads right after, and maps
     * it to a release name in versionName; levels without a case become "Unknown".
     */
    private void resolveAndroidVersion() {
        sdkVersion = Build.VERSION.SDK_INT;

        //  Build.VERSION_CODES.KITKAT is 19
        //  Build.VERSION_CODES.GINGERBREAD is 9
        switch (sdkVersion) {
            case Build.VERSION_CODES.HONEYCOMB:
            case Build.VERSION_CODES.HONEYCOMB_MR1:
            case Build.VERSION_CODES.HONEYCOMB_MR2:
                versionName = "Honeycomb";
                break;
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                versionName = "Ice Cream Sandwich";
                break;
            case Build.VERSION_CODES.JELLY_BEAN:
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                versionName = "Jelly Bean";
                break;
            case Build.VERSION_CODES.KITKAT:
                versionName = "KitKat";
                break;
            case Build.VERSION_CODES.LOLLIPOP:
            case Build.VERSION_CODES.LOLLIPOP_MR1:
                versionName = "Lollipop";
                break;
            case Build.VERSION_CODES.M:
                versionName = "Marshmallow";
                break;
            case Build.VERSION_CODES.N:
            case Build.VERSION_CODES.N_MR1:
                versionName = "Nougat";
                break;
            case Build.VERSION_CODES.O:
            case Build.VERSION_CODES.O_MR1:
                versionName = "Oreo";
                break;
            case Build.VERSION_CODES.P:
                versionName = "Pie";
                break;
            case Build.VERSION_CODES.Q:
                versionName = "Q";
                break;
            default:
                versionName = "Unknown";
                break;
        }
    }

    /**
     * Read total memory
     */
    private long readTotalMemory() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        // Value is in bytes; computeRamRate converts it to megabytes.
        return memInfo.totalMem;
    }

    private void computeRamRate() {
        // unit: mb
        long ram = readTotalMemory() / (1024 * 1024);

        // The divisor is 1,048,576, so a device reporting 3,000,000,000 bytes gives 2861 and
        // scores 80; the bands are disjoint and cover every value, so exactly one assignment runs.
        if(ram < 1000)
            ramRate = 10;
        if(ram >= 1000 && ram < 1500)
            ramRate = 50;
        if(ram >= 1500 && ram < 2000)
            ramRate = 60;
        if(ram >= 2000 && ram < 2500)
            ramRate = 70;
        if(ram >= 2500 && ram < 3000)
            ramRate = 80;
        if(ram >= 3000 && ram < 4000)
            ramRate = 90;
        if(ram >= 4000)
            ramRate = 98;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ratepage);

        // ADS
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Screen, CPU and RAM scores are fixed here; only the battery score changes later, through
        // the receiver.
        screenRate = computeScreenRate();
        cpuRate = computeCpuRate();
        computeRamRate();

        try {
            // onDestroy unregisters through this same stored context, so registration and
            // unregistration must use it.
            appContext = getApplicationContext();
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            appContext.registerReceiver(healthReceiver, ifilter);
        } catch (Exception e) {
            Toast.makeText(appContext, "Your Android version not support.", Toast.LENGTH_SHORT).show();
        }

        screenButton = findViewById(R.id.button_screen);
        cpuButton = findViewById(R.id.button_cpu);
        ramButton = findViewById(R.id.button_ram);
        batteryButton = findViewById(R.id.button_battery);
        rateButton = findViewById(R.id.button_rate);
        // Placeholders remain until the animation reaches each button; a button whose score is 0
        // or below keeps its placeholder, since tick 1 already passes it.
        screenButton.setText("SCREEN: -");
        cpuButton.setText("CPU: -");
        ramButton.setText("RAM: -");
        batteryButton.setText("BATTERY: -");

        screenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        cpuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        ramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks a second press from starting another timer while one runs; re-enabled
                // when the timer stops.
                rateButton.setClickable(false);
                // Reset so a repeated run starts again from the screen phase.
                tick = 0;
                phase = 1;
                timer = new Timer();
                // Fires every 5 ms after a 5 ms delay on the timer's own thread; views and the
                // shared fields are touched only inside runOnUiThread, so every tick and phase
                // update runs on the main thread.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        RatePage.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ++tick;

                                // Each phase shows ticks 1 through its score, then on the next
                                // tick advances and resets tick; a screen score of 90 takes 91
                                // ticks, about 455 ms.
                                switch (phase) {
                                    case 1: // screen
                                        if (tick <= screenRate)
                                            screenButton.setText("Screen Rate: %" + tick);
                                        else { // next phase
                                            ++phase;
                                            tick = 0;
                                        }

                                        break;
                                    case 2: // cpu
                                        if (tick <= cpuRate)
                                            cpuButton.setText("CPU Rate: %" + tick);
                                        else { // next phase
                                            ++phase;
                                            tick = 0;
                                        }

                                        break;
                                    case 3:
                                        if (tick <= batteryRate)
                                            batteryButton.setText("Battery Rate: %" + tick);
                                        else { // next phase
                                            ++phase;
                                            tick = 0;
                                        }

                                        break;
                                    case 4:
                                        if (tick <= ramRate)
                                            ramButton.setText("RAM Rate: %" + tick);
                                        else { // next phase
                                            ++phase;
                                            tick = 0;
                                        }

                                        break;
                                }

                                // stop timer
                                if (phase > 4) {
                                    // Setting phase to 0 makes any callback already queued fall
                                    // through the switch without changing text.
                                    if (tick == stopTick) {
                                        tick = 0;
                                        phase = 0;
                                        rateButton.setClickable(true);
                                        timer.cancel();
                                    }
                                }
                            }
                        });

                    }
                }, 5, 5);
            }
        });

        // Enabled only after every listener is attached.
        rateButton.setClickable(true);
    }
}
