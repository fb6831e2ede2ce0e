/*
 * Shows the battery level and an estimate of the time until full or empty, worked out from the
 * current battery reading and the stored history rows that DbAdapter returns. On resume,
 * calculateBatteryLevel reads the sticky ACTION_BATTERY_CHANGED intent and scans the rows for the
 * first two level changes in the expected direction. It then writes the estimate text and plots
 * the history plus a forecast line in a LineChart. The readings it finds are kept in fields, and
 * setDisplayTextDelayed calls setDisplayText once a second to recount the estimate against the
 * clock. Both stop doing work while mActivityResumed is false, that is, while the fragment is
 * paused.
 */
package at.dratenor.android.batterystatus;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.dratenor.android.batterystatus.common.BatteryStatusBroadcastReceiver;
import at.dratenor.android.batterystatus.common.BatteryStatusService;
import at.dratenor.android.batterystatus.common.DbAdapter;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Collections;

public class MainActivityFragment extends Fragment {
    public static final String TAG = "MainActivityFragment";

    /**
     * Given this fragment, registered against the activity in onCreate and unregistered from the
     * same activity in onDestroy.
     */
    private BatteryStatusBroadcastReceiver mBatteryStatusBroadcastReceiver;
    /**
     * Gates both calculateBatteryLevel and the one-second refresh loop, so neither touches views
     * while the fragment is paused.
     */
    private boolean mActivityResumed = false;
    private DbAdapter mDbAdapter;
    /**
     * Stays 0 until the first reading, and keeps its last value when the sticky battery intent is
     * null.
     */
    int mCurrentLevel = 0;
    long mCurrentTime;
    /**
     * Time and level of the first stored row on the far side of the current level. mPreviousLevel
     * is -1 when no estimate exists.
     */
    int mPreviousLevel;
    long mPreviousTime;
    /**
     * The next stored row whose level differs from mPreviousLevel; set only when a match is found.
     */
    int mPreviousPreviousLevel;
    long mPreviousPreviousTime;
    boolean mMatchFound = false;

    public MainActivityFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBatteryStatusBroadcastReceiver = new BatteryStatusBroadcastReceiver(MainActivityFragment.this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered against the activity rather than the fragment, so onDestroy must unregister
        // it from the activity too.
        getActivity().registerReceiver(mBatteryStatusBroadcastReceiver, intentFilter);

        mDbAdapter = new DbAdapter(getActivity());

        // Started on every onCreate.
        getContext().startService(new Intent(getContext(), BatteryStatusService.class));
    }

    @Nullable
    @Override
    public View onCreateView(@Nullable LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before calculateBatteryLevel and setDisplayTextDelayed, because both return
        // at once while it is false.
        mActivityResumed = true;
        calculateBatteryLevel();
        setDisplayTextDelayed();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so that the next refresh tick does not schedule another
        // one.
        mActivityResumed = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; without it the activity would keep the receiver
        // after the fragment is gone.
        getActivity().unregisterReceiver(mBatteryStatusBroadcastReceiver);
    }

    public void calculateBatteryLevel() {
        // Calls that arrive while paused do nothing; onResume runs the full calculation again.
        if (!mActivityResumed) return;

        TextView textView = (TextView) getActivity().findViewById(R.id.text_view);
        LineChart lineChart = (LineChart) getActivity().findViewById(R.id.line_chart);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the last sticky battery intent without subscribing
        // to anything, so nothing has to be unregistered here.
        Intent batteryStatus = getActivity().getApplicationContext().registerReceiver(null, intentFilter);

        boolean isCharging = false;
        if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Counts as charging only when the status is charging or full and a power source is
            // reported; the -1 default for a missing plugged extra makes this false.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL) && plugged > 0;
            // EXTRA_LEVEL is used directly as a percentage for the title, the comparisons and the
            // estimates.
            mCurrentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
        mCurrentTime = System.currentTimeMillis();

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.app_name) + " " + mCurrentLevel + "%");
        }

        // -1 means no estimate has been found. setDisplayText reads these fields every second and
        // skips its update while mPreviousLevel is -1, so a scan without a match resets it.
        mPreviousLevel = -1;
        mPreviousTime = 0;
        long displayTime = 0;
        int displayLevel = -1;

        // At 100% while plugged in, the text shows fully charged, and both the history scan and
        // the chart update are skipped.
        if (mCurrentLevel == 100 && isCharging) {
            textView.setText(getResources().getString(R.string.fully_charged));
        } else {
            mMatchFound = false;
            // Set when the first row that differs from the current level lies on the wrong side of
            // it, which stops any further search in this scan.
            boolean matchNotPossible = false;
            mDbAdapter.open();
            Cursor cursor = mDbAdapter.getValues();
            // Each pass reads one row and ends with moveToNext, so rows are visited in the order
            // getValues returns them.
            cursor.moveToFirst();

            ArrayList<Entry> entries = new ArrayList<Entry>();
            ArrayList<Entry> entriesNowUntilEnd = new ArrayList<Entry>();

            for (int i = 0; i < cursor.getCount(); i++) {
                long entryTime = cursor.getLong(cursor.getColumnIndex(DbAdapter.KEY_TIME));
                int entryLevel = cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_VALUE));

                if (i == 0) {
                    // The first row also adds a point for now at x 0, so the history line starts
                    // from the present level.
                    entries.add(new Entry(0, mCurrentLevel));
                    // X values are seconds relative to now. For example, a row from 30 minutes ago
                    // gets x = -1800.
                    entries.add(new Entry((entryTime - mCurrentTime) / 1000, entryLevel));
                } else if (i > 0) {
                    // Consecutive rows with the same level collapse into one point: each replaces
                    // the last entry, so only the last row read from a run of equal levels stays
                    // in the chart.
                    if (entries.get(entries.size() - 1).getY() == entryLevel) {
                        entries.set(entries.size() - 1, new Entry((entryTime - mCurrentTime) / 1000, entryLevel));
                    } else {
                        entries.add(new Entry((entryTime - mCurrentTime) / 1000, entryLevel));
                    }
                }

                // Search state machine: rows equal to the current level are skipped until the
                // first differing row becomes the previous reading. The next row with yet another
                // level becomes the one before it, and the estimate is then fixed.
                if (!mMatchFound && !matchNotPossible) {
                    if (isCharging) {
                        // Forecast target: a charging line ends at 100%.
                        displayLevel = 100;

                        // A first differing row that is higher than the current level while
                        // charging gives no usable rise, so the search ends.
                        if (entryLevel > mCurrentLevel && mPreviousLevel == -1) {
                            matchNotPossible = true;
                        } else if (entryLevel < mCurrentLevel && mPreviousLevel == -1) {
                            mPreviousLevel = entryLevel;
                            mPreviousTime = entryTime;
                        } else if (entryLevel != mPreviousLevel && mPreviousLevel != -1) {
                            mMatchFound = true;
                            mPreviousPreviousLevel = entryLevel;
                            mPreviousPreviousTime = entryTime;

                            // The earlier row is above the previous one, so the levels did not
                            // rise steadily; only the slope from the previous row to now is used,
                            // counted from now.
                            if (mPreviousPreviousLevel > mPreviousLevel) {
                                displayTime = calculateTimeBeforeFull(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);
                                textView.setText("Charging, approximately " + getDisplayText(displayTime) + " until full");
                            } else if ((mCurrentTime - mPreviousTime) > (mPreviousTime - mPreviousPreviousTime)) {
                                displayTime = mPreviousTime + calculateTimeBeforeFull(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel) - mCurrentTime;

                                textView.setText("Charging, " + getDisplayText(displayTime) + " until full");
                            } else {
                                // Otherwise the slope between the two stored rows is used, again
                                // measured from the previous row's time.
                                displayTime = mPreviousTime + calculateTimeBeforeFull(mPreviousTime, mPreviousPreviousTime, mPreviousLevel, mPreviousPreviousLevel) - mCurrentTime;

                                textView.setText("Charging, " + getDisplayText(displayTime) + " until full");
                            }
                        }
                    } else {
                        // Forecast target: a discharging line ends at 0%.
                        displayLevel = 0;

                        if (entryLevel < mCurrentLevel && mPreviousLevel == -1) {
                            matchNotPossible = true;
                        } else if (entryLevel > mCurrentLevel && mPreviousLevel == -1) {
                            mPreviousLevel = entryLevel;
                            mPreviousTime = entryTime;
                        } else if (entryLevel != mPreviousLevel && mPreviousLevel != -1) {
                            mMatchFound = true;
                            mPreviousPreviousLevel = entryLevel;
                            mPreviousPreviousTime = entryTime;

                            // Example for the middle branch below: now is 1,000,000 ms at 50%,
                            // previous is 400,000 ms at 52% and the earlier row is 300,000 ms at
                            // 55%. Since 600,000 > 100,000, the estimate is 400,000 + (600,000 /
                            // 2) * 50 - 1,000,000 = 14,400,000 ms, which shows as 4h 00m 00s.
                            if (mPreviousPreviousLevel < mPreviousLevel) {
                                displayTime = calculateTimeBeforeEmpty(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);
                                textView.setText("Discharging, approximately " + getDisplayText(displayTime) + " remaining");
                            } else if ((mCurrentTime - mPreviousTime) > (mPreviousTime - mPreviousPreviousTime)) {
                                displayTime = mPreviousTime + calculateTimeBeforeEmpty(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel) - mCurrentTime;
                                textView.setText("Discharging, " + getDisplayText(displayTime) + " remaining");
                            } else {
                                displayTime = mPreviousTime + calculateTimeBeforeEmpty(mPreviousTime, mPreviousPreviousTime, mPreviousLevel, mPreviousPreviousLevel) - mCurrentTime;
                                textView.setText("Discharging, " + getDisplayText(displayTime) + " remaining");
                            }
                        }
                    }
                }

                cursor.moveToNext();
            }

            // Cursor and database are closed after each scan and opened again on the next call.
            cursor.close();
            mDbAdapter.close();

            // Without a match, mPreviousLevel goes back to -1, so the one-second refresh leaves
            // the insufficient-data text alone.
            if (!mMatchFound) {
                mPreviousLevel = -1;
                if (isCharging) {
                    textView.setText(getResources().getString(R.string.charging_insufficient));
                } else {
                    textView.setText(getResources().getString(R.string.discharging_insufficient));
                }
            } else {
                // Forecast line runs from the now point at x 0 to the estimated end time in
                // seconds at 0% or 100%.
                Entry previousEntry = entries.get(0);
                entriesNowUntilEnd.add(new Entry(previousEntry.getX(), previousEntry.getY()));
                entriesNowUntilEnd.add(new Entry(displayTime / 1000, displayLevel));
            }

            // The chart expects entries in ascending x order, and history rows were added in
            // cursor order.
            Collections.sort(entries, new EntryXComparator());
            Collections.sort(entriesNowUntilEnd, new EntryXComparator());

            int colorHistory = getResources().getColor(R.color.colorHistory);
            LineDataSet lineDataSetHistory = new LineDataSet(entries, getResources().getString(R.string.legend_history));
            lineDataSetHistory.setColor(colorHistory);
            lineDataSetHistory.setFillColor(colorHistory);
            lineDataSetHistory.setCircleColor(colorHistory);
            // Line width equals the screen density, so it is about one density-independent pixel
            // wide.
            lineDataSetHistory.setLineWidth(getResources().getDisplayMetrics().density);

            // With no rows, displayLevel stays -1, so the empty colour and the discharging legend
            // are used.
            int colorFuture = 0;
            if (displayLevel == 100) {
                colorFuture = getResources().getColor(R.color.colorFull);
            } else {
                colorFuture = getResources().getColor(R.color.colorEmpty);
            }
            LineDataSet lineDataSetForecast = new LineDataSet(entriesNowUntilEnd,
                    displayLevel == 100 ? getResources().getString(R.string.legend_charging)
                    : getResources().getString(R.string.legend_discharging));
            lineDataSetForecast.setColor(colorFuture);
            lineDataSetForecast.setFillColor(colorFuture);
            lineDataSetForecast.setCircleColor(colorFuture);
            lineDataSetForecast.setLineWidth(getResources().getDisplayMetrics().density);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(lineDataSetHistory);
            dataSets.add(lineDataSetForecast);

            LineData lineData = new LineData(dataSets);
            // Point labels show only levels strictly between 0 and 100, which hides the 0% and
            // 100% forecast end points.
            lineData.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return value > 0 && value < 100 ? ((int) value) +"" : "";
                }
            });

            if (lineChart != null) {
                lineChart.setDescription("");
                lineChart.getAxisLeft().setDrawZeroLine(true);

                XAxis xAxis = lineChart.getXAxis();
                xAxis.setTextSize(12f);
                // X values are seconds from now, shown as an optional day count followed by hh:mm,
                // with a leading minus for the past.
                xAxis.setValueFormatter(new AxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        // Example: -5400 gives minutes (-90) % 60 = -30, turned into 30, and hours
                        // -1 % 24 = -1, turned into 1, so the label is "-01:30".
                        long minutes = ((long) value / 60) % 60;
                        if (minutes < 0) minutes *= -1;
                        long hours = ((long) value / 60 / 60) % 24;
                        if (hours < 0) hours *= -1;
                        long days = (long) value / 60 / 60 / 24;
                        if (days < 0) days *= -1;

                        String returnText = "";
                        if (value < 0) returnText += "-";
                        if (days > 0) returnText += days + "d ";
                        returnText += "" + (hours >= 10 ? hours : "0" + hours);
                        returnText += ":" + (minutes >= 10 ? minutes : "0" + minutes);

                        return returnText;
                    }

                    @Override
                    public int getDecimalDigits() {
                        return 0;
                    }
                });


                YAxis yAxisLeft = lineChart.getAxisLeft();
                yAxisLeft.setTextSize(12f);
                // Both axes are fixed to 0 to 100 so the scale does not change with the data.
                yAxisLeft.setAxisMinValue(0);
                yAxisLeft.setAxisMaxValue(100);
                yAxisLeft.setGranularity(1f);

                YAxis yAxisRight = lineChart.getAxisRight();
                yAxisRight.setTextSize(12f);
                yAxisRight.setAxisMinValue(0);
                yAxisRight.setAxisMaxValue(100);
                yAxisRight.setGranularity(1f);

                lineChart.setData(lineData);
                // invalidate makes the chart redraw with the new data.
                lineChart.invalidate();

                lineChart.getLegend().setEnabled(true);
            }
        }
    }

    /**
     * Self-rescheduling refresh: each tick updates the text and posts the next tick one second
     * later, until mActivityResumed is false when a tick runs.
     */
    public void setDisplayTextDelayed() {
        if (mActivityResumed) {
            // The Handler posts to the looper of the calling thread, here the one onResume runs
            // on.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDisplayText();
                    setDisplayTextDelayed();
                }
            }, 1000);
        }
    }

    private void setDisplayText() {
        // A tick that was already posted can run after the fragment has left its activity, so a
        // null activity skips the update.
        if (getActivity() != null) {
            TextView textView = (TextView) getActivity().findViewById(R.id.text_view);

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getActivity().getApplicationContext().registerReceiver(null, intentFilter);

            boolean isCharging = false;
            if (batteryStatus != null) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL) && plugged > 0;
            }
            long continuesCurrentTime = System.currentTimeMillis();
            // Only refreshes after a match. The branches below mirror calculateBatteryLevel but
            // use the live time instead of mCurrentTime.
            if (mPreviousLevel != -1) {
                if (isCharging) {
                    // The first branch takes the estimate fixed at scan time and subtracts the
                    // time passed since then.
                    if (mPreviousPreviousLevel > mPreviousLevel) {
                        textView.setText("Charging, approximately "
                                + getDisplayText(calculateTimeBeforeFull(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel) - (continuesCurrentTime - mCurrentTime)) + " until full");
                    } else if ((continuesCurrentTime - mPreviousTime) > (mPreviousTime - mPreviousPreviousTime)) {
                        textView.setText("Charging, "
                                + getDisplayText(mPreviousTime + calculateTimeBeforeFull(continuesCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel) - continuesCurrentTime) + " until full");
                    } else {
                        // The last branch uses a fixed end time, previous time plus the stored
                        // slope, so the text counts down to it.
                        textView.setText("Charging, "
                                + getDisplayText(mPreviousTime + calculateTimeBeforeFull(mPreviousTime, mPreviousPreviousTime, mPreviousLevel, mPreviousPreviousLevel) - continuesCurrentTime) + " until full");
                    }
                } else {
                    if (mPreviousPreviousLevel < mPreviousLevel) {
                        textView.setText("Discharging, approximately "
                                + getDisplayText(calculateTimeBeforeEmpty(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel) - (continuesCurrentTime - mCurrentTime)) + " remaining");
                    } else if ((continuesCurrentTime - mPreviousTime) > (mPreviousTime - mPreviousPreviousTime)) {
                        textView.setText("Discharging, "
                                + getDisplayText(mPreviousTime + calculateTimeBeforeEmpty(continuesCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel) - continuesCurrentTime) + " remaining");
                    } else {
                        textView.setText("Discharging, "
                                + getDisplayText(mPreviousTime + calculateTimeBeforeEmpty(mPreviousTime, mPreviousPreviousTime, mPreviousLevel, mPreviousPreviousLevel) - continuesCurrentTime) + " remaining");
                    }
                }
            }
        }
    }

    /**
     * Milliseconds per percent times the percent left. Example: 60% now and 58% 600,000 ms earlier
     * gives (600,000 / 2) * 40 = 12,000,000 ms. The integer division runs first, so any remainder
     * per percent is dropped.
     */
    private long calculateTimeBeforeFull(Long currentTime, Long previousTime, int currentLevel, int previousLevel) {
        return ((currentTime - previousTime) / (currentLevel - previousLevel)) * (100 - currentLevel);
    }

    /**
     * Same slope calculation with the level difference reversed for a falling level, multiplied by
     * the percent still left.
     */
    private long calculateTimeBeforeEmpty(Long currentTime, Long previousTime, int currentLevel, int previousLevel) {
        return ((currentTime - previousTime) / (previousLevel - currentLevel)) * (currentLevel);
    }

    /**
     * Formats a duration as optional days and hours, then minutes and seconds padded to two
     * digits. For example, 3,725,000 ms gives "1h 02m 05s" and 5,000 ms gives "05s".
     */
    private String getDisplayText(long millis) {
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / 1000 / 60) % 60;
        long hours = (millis / 1000 / 60 / 60) % 24;
        long days = millis / 1000 / 60 / 60 / 24;

        String returnText = "";

        if (days > 0) returnText += days + "d ";
        if (days > 0 || hours > 0) returnText += hours + "h ";
        if (days > 0 || hours > 0 || minutes > 0) returnText += (minutes >= 10 ? minutes : "0" + minutes) + "m ";
        if (days > 0 || hours > 0 || minutes > 0 || seconds >= 0) returnText += (seconds >= 10 ? seconds : "0" + seconds) + "s";
        // A negative duration, an estimate that has passed, shows as "0s".
        if (millis < 0) returnText = "0s";

        return returnText;
    }
}
