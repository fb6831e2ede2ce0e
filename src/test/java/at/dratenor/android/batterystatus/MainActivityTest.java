/*
 * Robolectric tests of the phone screen. The tests seed earlier levels with Host.storeReadings,
 * open MainActivity, then feed a current reading through the sticky broadcast. They check the
 * toolbar title, the status text, the chart's two data sets, the start of BatteryStatusService and
 * the once-a-second text refresh.
 */
package at.dratenor.android.batterystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import at.dratenor.android.batterystatus.common.BatteryStatusService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity open() {
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully
        // running before any reading is fed.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_view)).getText().toString();
    }

    @Test
    public void showsLevelEstimateAndChartAndRefreshesEverySecond() {
        // Three levels falling one point a minute, the newest a minute ago, so the 58 fed below
        // continues the same decline.
        Host.storeReadings(61, 60, 59);
        MainActivity activity = open();
        Host.feedBattery(58, false);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The title shows the fed level, 58, not the newest stored one, 59.
        assertEquals("Battery Status 58%", toolbar.getTitle().toString());
        assertTrue(text(activity), text(activity).matches("Discharging, .+ remaining"));
        LineChart lineChart = activity.findViewById(R.id.line_chart);
        assertEquals(2, lineChart.getData().getDataSets().size());
        ILineDataSet forecast = lineChart.getData().getDataSets().get(1);
        // Data set 1 is read as the forecast, with exactly two points; its last point is checked
        // against the text below.
        assertEquals(2, forecast.getEntryCount());
        // The forecast ends where the shown remaining time ends.
        Matcher remaining = Pattern.compile("(?:(\\d+)h )?(\\d+)m (\\d+)s").matcher(text(activity));
        assertTrue(remaining.find());
        // "1h 2m 3s" gives 3600 + 120 + 3 = 3723 seconds; with no hour part, group 1 is null and
        // counts as 0.
        long seconds = (remaining.group(1) == null ? 0 : Long.parseLong(remaining.group(1))) * 3600
                + Long.parseLong(remaining.group(2)) * 60 + Long.parseLong(remaining.group(3));
        // The forecast's x values are in seconds. The float x is truncated to long, so it must be
        // a whole number of seconds to match.
        assertEquals(seconds, (long) forecast.getEntryForIndex(1).getX());

        // getNextStartedService returns the earliest start that no earlier call has taken, so this
        // is the first service the screen started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BatteryStatusService.class.getName(), started.getComponent().getClassName());

        ((TextView) activity.findViewById(R.id.text_view)).setText("");
        // Moves the looper clock forward one second and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(activity), text(activity).matches("Discharging, .+ remaining"));
    }

    @Test
    public void showsFullyChargedAndInsufficientTexts() {
        MainActivity activity = open();
        // A full, charging battery gives the fully_charged text, not an estimate.
        Host.feedBattery(100, true);
        assertEquals(activity.getString(R.string.fully_charged), text(activity));

        // The one earlier level, 100, gives no estimate, now or at the next tick.
        Host.feedBattery(58, false);
        assertEquals(activity.getString(R.string.discharging_insufficient), text(activity));
        // The tick recalculates but still has too little history.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.discharging_insufficient), text(activity));
    }

    @Test
    public void estimatesChargingOnlyFromARisingHistory() {
        // Rising one point a minute, so the fed 53 while charging continues the rise.
        Host.storeReadings(50, 51, 52);
        MainActivity activity = open();
        Host.feedBattery(53, true);
        assertTrue(text(activity), text(activity).matches("Charging, .+ until full"));

        Host.feedBattery(52, true);
        // After 52 while charging the history no longer rises, so the text falls back to
        // charging_insufficient.
        assertEquals(activity.getString(R.string.charging_insufficient), text(activity));
    }
}
