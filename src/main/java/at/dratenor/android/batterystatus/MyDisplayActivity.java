package at.dratenor.android.batterystatus;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.activity.WearableActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.dratenor.android.batterystatus.common.BatteryStatusBroadcastReceiver;
import at.dratenor.android.batterystatus.common.DbAdapter;

/**
 * This Activity is responsible for displaying informations about estimated time for depleating / charging the battery life.
 * From the stored values it can estimate how much time it will take for charging to a full battery
 * or for depleating the full battery
 */
public class MyDisplayActivity extends WearableActivity {
    public static final String EXTRA_DISPLAY_NOTIFICATION = "displayNotification";

    private BatteryStatusBroadcastReceiver mBatteryStatusBroadcastReceiver;
    private DbAdapter mDbAdapter;

    public static String TAG;

    private boolean mActivityResumed = false;  // to check if activity is resumed due to the fact that it would try to update the screen before the screen is visible

    // variables for calculations
    private Boolean mCreateNotification = false;
    /**
     * Levels are in percent and times in epoch milliseconds. Current is now, previous is the
     * matched stored reading at a different level, and previous-previous is the one before that.
     */
    int mCurrentLevel = 0;
    int mPreviousLevel;
    int mPreviousPreviousLevel;
    long mCurrentTime;
    long mPreviousTime;
    long mPreviousPreviousTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = getClass().getSimpleName();
        setContentView(R.layout.activity_display);
        setAmbientEnabled();

        mBatteryStatusBroadcastReceiver = new BatteryStatusBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatteryStatusBroadcastReceiver, filter);  // listener to get changed battery values

        mDbAdapter = new DbAdapter(this);

        // This defaults to true. The notification's display intent passes false, so the activity
        // shown inside the notification does not post another one.
        mCreateNotification = getIntent().getBooleanExtra(EXTRA_DISPLAY_NOTIFICATION, true);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    // view will be visible for the user
    @Override
    public void onResume() {
        super.onResume();

        // This must be set before setDisplayTextDelayed, whose runnable checks it.
        mActivityResumed = true;
        calculateBatteryLevel();
        setDisplayTextDelayed();

        if (mCreateNotification) {
            // Cleared so that later resumes of the same instance do not post again.
            mCreateNotification = false;    // next time this function called it will be false
            createNotification();
        }
    }

    // user switches to ambient mode (does not interact with device)
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Ambient mode shows white text on black without anti-aliasing. onExitAmbient restores
        // black, anti-aliased text on a transparent background.
        TextView textView = (TextView) findViewById(R.id.text_view);
        textView.setTextColor(Color.WHITE);
        textView.getPaint().setAntiAlias(false);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        linearLayout.setBackgroundColor(Color.BLACK);

        calculateBatteryLevel();
        setDisplayText(true);

        createNotification();

        // Cleared to stop the per-second loop; in ambient mode, refreshes arrive through
        // onUpdateAmbient instead.
        mActivityResumed = false;
        super.onEnterAmbient(ambientDetails);
    }

    // when in ambient mode, but needs to update
    @Override
    public void onUpdateAmbient() {
        // Refreshes the short text and reposts the notification. The flag ends up false, so no
        // per-second loop runs in ambient mode.
        mActivityResumed = true;
        calculateBatteryLevel();
        setDisplayText(true);

        createNotification();

        mActivityResumed = false;
        super.onUpdateAmbient();
    }

    // switch back from ambient to normal operation
    @Override
    public void onExitAmbient() {
        super.onExitAmbient();

        TextView textView = (TextView) findViewById(R.id.text_view);
        textView.setTextColor(Color.BLACK);
        textView.getPaint().setAntiAlias(true);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);

        // Set before setDisplayTextDelayed so the restarted per-second loop keeps running.
        mActivityResumed = true;
        calculateBatteryLevel();
        setDisplayTextDelayed();

        createNotification();
    }

    // activity will not be seen by the user anymore
    @Override
    public void onPause() {
        mActivityResumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate.
        unregisterReceiver(mBatteryStatusBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Reads the current battery values, compares them with the stored values
     * and sets the estimated time in the display text
     */
    public void calculateBatteryLevel(){
        TextView textView = (TextView) findViewById(R.id.text_view);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast only returns
        // its last Intent. If that is null, isCharging stays false and mCurrentLevel keeps its
        // earlier value.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, intentFilter);

        // Read current status. Is it discharching or charching?
        boolean isCharging = false;
        if (batteryStatus != null){
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Charging counts only when the battery is also plugged in. A missing EXTRA_PLUGGED
            // reads as -1 and so counts as unplugged.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL) && plugged > 0; // plugged wireless or usb

            mCurrentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }

        mCurrentTime = System.currentTimeMillis();
        // -1 marks that no estimate was found. setDisplayText writes nothing while it stays -1, so
        // it is reset on every recalculation and again when no match is found.
        mPreviousLevel = -1;
        mPreviousTime = 0;

        // battery is full and still plugged in
        if (mCurrentLevel == 100 && isCharging){
            // A full battery that is still plugged in needs no history.
            textView.setText(getResources().getString(R.string.fully_charged));

        } else{
            boolean matchFound = false;
            boolean matchNotPossible = false;

            // The database is opened for this query and closed after the loop.
            mDbAdapter.open();
            Cursor cursor = mDbAdapter.getValues();
            cursor.moveToFirst();

            // Rows are taken in the order getValues returns them. The first row at a different
            // level in the direction of the current change becomes the previous reading, and the
            // next row at any other level becomes the one before it. Rows equal to the level being
            // compared are skipped. After a match or a stop, later rows are still iterated but
            // ignored.
            for(int i=0; i<cursor.getCount(); i++){
                long timeStamp = cursor.getLong(cursor.getColumnIndex(DbAdapter.KEY_TIME));
                int value = cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_VALUE));

                if (!matchFound && !matchNotPossible){
                    if (isCharging){
                        // While charging, a stored level above the current one, seen before any
                        // lower one, ends the search without an estimate.
                        if (value > mCurrentLevel && mPreviousLevel == -1){
                            // not a change of the battery level while charging
                            matchNotPossible = true;
                        } else if (value < mCurrentLevel && mPreviousLevel == -1){
                            // earliest possible value found
                            mPreviousLevel = value;
                            mPreviousTime = timeStamp;
                        } else if (value != mPreviousLevel && mPreviousLevel != -1){
                            // match found
                            matchFound = true;
                            mPreviousPreviousLevel = value;
                            mPreviousPreviousTime = timeStamp;

                            // The level fell before the previous reading, so only the rise from
                            // previous to current gives the rate.
                            if (mPreviousPreviousLevel > mPreviousLevel){
                                // the older level was higher, estimate from the current level only
                                long milliSecondsTime = calculateTimeBeforeFull(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);
                                textView.setText("Charging, approximately " + getDisplayText(milliSecondsTime) + " until full");

                            } else if((mCurrentTime - mPreviousTime) > (mPreviousTime - mPreviousPreviousTime)){
                                // the current level has lasted longer than the previous one
                                long milliSecondsTimeLastChange = calculateTimeBeforeFull(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);
                                textView.setText("Charging, " +
                                        getDisplayText(mPreviousTime + milliSecondsTimeLastChange - mCurrentTime) + " until full");

                            } else{
                                // collect the data of the battery level that changed most recently
                                long milliSecondsTimeLastChange = calculateTimeBeforeFull(mPreviousTime, mPreviousPreviousTime, mPreviousLevel, mPreviousPreviousLevel);
                                textView.setText("Charging, " +
                                        getDisplayText(mPreviousTime + milliSecondsTimeLastChange - mCurrentTime) + " until full");
                            }
                        }
                    } else{
                        // This mirrors the charging case: a lower stored level seen first ends the
                        // search.
                        if (value < mCurrentLevel && mPreviousLevel == -1){
                            // not a change of the battery level while discharging
                            matchNotPossible = true;
                        } else if (value > mCurrentLevel && mPreviousLevel == -1){
                            // earliest possible value found
                            mPreviousLevel = value;
                            mPreviousTime = timeStamp;
                        } else if (value != mPreviousLevel && mPreviousLevel != -1){
                            // match found
                            matchFound = true;
                            mPreviousPreviousLevel = value;
                            mPreviousPreviousTime = timeStamp;

                            // The level rose before the previous reading, so only the fall from
                            // previous to current gives the rate.
                            if (mPreviousPreviousLevel < mPreviousLevel){
                                // the older level was lower, estimate from the current level only
                                long milliSecondsTime = calculateTimeBeforeEmpty(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);
                                textView.setText("Discharging, approximately " + getDisplayText(milliSecondsTime) + " remaining");

                            } else if((mCurrentTime - mPreviousTime) > (mPreviousTime - mPreviousPreviousTime)){
                                // the current level has lasted longer than the previous one
                                long milliSecondsTimeLastChange = calculateTimeBeforeEmpty(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);
                                textView.setText("Discharging, " +
                                        getDisplayText(mPreviousTime + milliSecondsTimeLastChange - mCurrentTime) + " remaining");

                            } else{
                                // collect the data of the battery level that changed most recently
                                long milliSecondsTimeLastChange = calculateTimeBeforeEmpty(mPreviousTime, mPreviousPreviousTime, mPreviousLevel, mPreviousPreviousLevel);
                                textView.setText("Discharging, " +
                                        getDisplayText(mPreviousTime + milliSecondsTimeLastChange - mCurrentTime) + " remaining");
                            }
                        }
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
            mDbAdapter.close();

            // This is also reached with an empty table, or when only one differing level was
            // found.
            if (!matchFound){
                mPreviousLevel = -1;
                // no data exists to calculate estimated times
                if (isCharging){
                    textView.setText(getResources().getString(R.string.charging_insufficient));
                } else{
                    textView.setText(getResources().getString(R.string.discharging_insufficient));
                }
            }
        }
    }

    /**
     * The TextView will be updated every second with a new estimated time/datestamp
     */
    public void setDisplayTextDelayed(){
        // Each run reschedules itself 1000 ms later for as long as mActivityResumed is true.
        // Clearing the flag ends the chain at its next tick.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // check for the activity so that there will be no new infos displayed when the user is outside of the activity
                if (mActivityResumed){
                    setDisplayText();
                    setDisplayTextDelayed();
                }
            }
        }, 1000);
    }

    private void setDisplayText(){
        setDisplayText(false);
    }

    private void setDisplayText(Boolean shortText){
        TextView textView = (TextView) findViewById(R.id.text_view);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getApplicationContext().registerReceiver(null, intentFilter);

        // Read current status. Is it discharching oder charching?
        boolean isCharging = false;
        if (batteryStatus != null){
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL) && plugged > 0; // plugged wireless or usb
        }

        long milliSecondsTimeLastChange;
        // This is read anew on every tick, so the countdown advances between battery broadcasts.
        long continuesCurrentTime = System.currentTimeMillis();
        String displayString = "";

        // With no previous reading, the text set by calculateBatteryLevel stays as it is.
        if (mPreviousLevel != -1){
            if (isCharging){
                // The "~" branch subtracts the time elapsed since mCurrentTime from the estimate
                // fixed at that moment.
                if (mPreviousPreviousLevel > mPreviousLevel){
                    milliSecondsTimeLastChange = calculateTimeBeforeFull(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);

                    displayString = getDisplayText(milliSecondsTimeLastChange - (continuesCurrentTime - mCurrentTime));
                    // shortText drops the wording, for ambient mode.
                    if (shortText){
                        textView.setText("\n~ " + displayString);
                    } else{
                        textView.setText("Charging\n~ " + displayString + " until full");
                    }

                } else if((continuesCurrentTime - mPreviousTime) > (mPreviousTime - mPreviousPreviousTime)){
                    milliSecondsTimeLastChange = calculateTimeBeforeFull(continuesCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);

                    displayString = getDisplayText(mPreviousTime + milliSecondsTimeLastChange - continuesCurrentTime);
                    if (shortText){
                        textView.setText("\n" + displayString);
                    } else{
                        textView.setText("Charging\n" + displayString + " until full");
                    }

                } else{
                    milliSecondsTimeLastChange = calculateTimeBeforeFull(mPreviousTime, mPreviousPreviousTime, mPreviousLevel, mPreviousPreviousLevel);

                    displayString = getDisplayText(mPreviousTime + milliSecondsTimeLastChange - continuesCurrentTime);
                    if (shortText){
                        textView.setText("\n" + displayString);
                    } else{
                        textView.setText("Charging\n" + displayString + " until full");
                    }
                }

            } else{
                if (mPreviousPreviousLevel < mPreviousLevel){
                    milliSecondsTimeLastChange = calculateTimeBeforeEmpty(mCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);

                    displayString = getDisplayText(milliSecondsTimeLastChange - (continuesCurrentTime - mCurrentTime));
                    if (shortText){
                        textView.setText("\n~ " + displayString);
                    } else{
                        textView.setText("Discharging\n~ " + displayString + " remaining");
                    }

                } else if((continuesCurrentTime - mPreviousTime) > (mPreviousTime - mPreviousPreviousTime)){
                    milliSecondsTimeLastChange = calculateTimeBeforeEmpty(continuesCurrentTime, mPreviousTime, mCurrentLevel, mPreviousLevel);

                    displayString = getDisplayText(mPreviousTime + milliSecondsTimeLastChange - continuesCurrentTime);
                    if (shortText){
                        textView.setText("\n" + displayString);
                    } else{
                        textView.setText("Discharging\n" + displayString + " remaining");
                    }

                } else{
                    milliSecondsTimeLastChange = calculateTimeBeforeEmpty(mPreviousTime, mPreviousPreviousTime, mPreviousLevel, mPreviousPreviousLevel);

                    displayString = getDisplayText(mPreviousTime + milliSecondsTimeLastChange - continuesCurrentTime);
                    if (shortText){
                        textView.setText("\n" + displayString);
                    } else{
                        textView.setText("Discharging\n" + displayString + " remaining");
                    }
                }
            }
        }
    }

    /**
     * Milliseconds per percent times the percent still missing. For example, 600000 ms over a rise
     * from 48 to 50 gives 300000 ms per percent; times 50 that is 15000000 ms, shown as 4h 10m
     * 00s. The division truncates before the multiplication.
     */
    private long calculateTimeBeforeFull(Long currentTime, Long previousTime, int currentLevel, int previousLevel){
        return ((currentTime - previousTime) / (currentLevel - previousLevel)) * (100 - currentLevel);
    }

    /**
     * Milliseconds per percent times the percent left. For example, 1200000 ms over a fall from 60
     * to 58 gives 600000 ms per percent; times 58 that is 34800000 ms, shown as 9h 40m 00s.
     */
    private long calculateTimeBeforeEmpty(Long currentTime, Long previousTime, int currentLevel, int previousLevel){
        return ((currentTime - previousTime) / (previousLevel - currentLevel)) * currentLevel;
    }

    /**
     * The time will be displayed in an understandable way so it the user knows how to read it
     * @param millis like 59000ms, it will be converted to a String like 59s
     * @return the formatted time
     */
    private String getDisplayText(long millis){
        // Integer division already drops the sub-second part. For example, 3723000 ms gives s=3,
        // m=2, h=1, days=0 and the text "1h 02m 03s". Minutes and seconds are zero-padded, a field
        // appears only when it or a larger one is non-zero, and seconds always appear for
        // non-negative input.
        long seconds = millis / 1000;
        long s = seconds % 60;

        long minutes = seconds / 60;
        long m = minutes % 60;

        long hours = minutes / 60;
        long h = hours % 24;

        long days = hours / 24;

        String displayText = "";

        if (days > 0){
            displayText += (days + "d ");
        }

        if (days > 0 || h > 0){
            displayText += (h + "h ");
        }

        if (days > 0 || h > 0 || m > 0){
            displayText += (m >= 10 ? m : "0" + m) + "m ";
        }

        if (days > 0 || h > 0 || m > 0 || s >=0){
            displayText += (s >= 10 ? s : "0" + s) + "s";
        }

        // For negative durations, % keeps the sign, so the fields come out negative. An estimate
        // that has passed shows as "0s".
        if (millis < 0){
            displayText = "0s";
        }

        return displayText;
    }

    private void createNotification(){
        // Sends the text currently shown, so callers set the text first.
        // MyPostNotificationReceiver uses it as the notification title.
        TextView textView = (TextView) findViewById(R.id.text_view);

        Intent intent = new Intent();
        intent.setAction("at.examplevendor.android.batterystatus.SHOW_NOTIFICATION");
        intent.putExtra(MyPostNotificationReceiver.CONTENT_KEY, textView.getText());
        sendBroadcast(intent);
    }
}
