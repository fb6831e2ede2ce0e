/*
 * Plays the Android side in Robolectric tests. Readings reach the app either live, as a sticky
 * broadcast (feedBattery), or as rows written straight into the database (storeReadings).
 * feedBattery and postedTitle both drain the main looper, so receivers and queued work have run
 * before the caller asserts.
 */
package at.dratenor.android.batterystatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import at.dratenor.android.batterystatus.common.DbAdapter;

/** The host's part under Robolectric: the system's sticky battery broadcast, earlier readings, and the posted notification. */
public final class Host {

    private Host() {
    }

    public static void feedBattery(int level, boolean charging) {
        // The extras always agree: charging means status CHARGING and plugged into AC, and
        // discharging means status DISCHARGING and plugged 0.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        // Being sticky, the reading also reaches receivers registered later, such as a screen
        // opened after this call.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        // Runs the queued receiver calls now; without this the screen would still show the
        // previous reading.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of notification 0, once the broadcasts that post it have been delivered. */
    public static String postedTitle() {
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Looks up id 0 only; if nothing was posted under that id, reading the title below fails.
        Notification notification = shadowOf(notificationManager).getNotification(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Stores the levels a minute apart, the last one a minute ago. */
    public static void storeReadings(int... levels) {
        // Bypasses the receiver and writes rows directly, so no broadcast or idling is needed.
        DbAdapter dbAdapter = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        long now = System.currentTimeMillis();
        for (int i = 0; i < levels.length; i++) {
            // For levels 61, 60, 59 the times are now−3 min, now−2 min and now−1 min, so the array
            // runs oldest to newest.
            dbAdapter.createValue(now - (levels.length - i) * 60000L, levels[i]);
        }
        dbAdapter.close();
    }
}
