/*
 * Manual runners, not checks: each test drives one screen with readings given as system properties
 * and prints what it shows, asserting nothing.
 */
package at.dratenor.android.batterystatus;

import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import at.dratenor.android.batterystatus.common.BatteryStatusService;

/**
 * Starts the phone app (MainActivity) or the watch app (MyDisplayActivity) under Robolectric, as
 * Android would, feeds it -Dlevels=60,59,58 (-Dcharging=true or false) as the system's battery
 * broadcast, a second apart, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void feedLevels() throws InterruptedException {
        // Boolean.getBoolean is false unless the property is set to "true", so charging defaults
        // to discharging.
        boolean charging = Boolean.getBoolean("charging");
        // The levels property is required; if it is absent, getProperty gives null and split
        // throws.
        String[] levels = System.getProperty("levels").split(",");
        for (int i = 0; i < levels.length; i++) {
            // Sleeps only between feeds, so 60,59,58 takes two seconds, and readings stored with
            // wall-clock times end up a second apart.
            if (i > 0) {
                Thread.sleep(1000);
            }
            // trim lets the list contain spaces, as in "60, 59, 58".
            Host.feedBattery(Integer.parseInt(levels[i].trim()), charging);
        }
    }

    @Test
    public void phone() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        feedLevels();

        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.text_view)).getText());
    }

    @Test
    public void watch() throws InterruptedException {
        // On a watch the service records the readings that the screen reads on resume.
        Robolectric.buildService(BatteryStatusService.class).create().startCommand(0, 1);
        feedLevels();
        MyDisplayActivity activity = Robolectric.buildActivity(MyDisplayActivity.class).setup().get();
        // postedTitle drains the looper first, so the notification posted on opening is included.
        String notificationTitle = Host.postedTitle();

        System.out.println(((TextView) activity.findViewById(R.id.text_view)).getText());
        System.out.println("Notification: " + notificationTitle);
    }
}
