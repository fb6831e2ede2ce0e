/*
 * On boot it starts BatteryStatusService; on each battery-change broadcast it saves the current
 * charge level with a timestamp through DbAdapter, wiping earlier readings when the level reads
 * 100, then calls onResume on the fragment if one was given. A fresh adapter is opened and closed
 * within each broadcast.
 */
package at.dratenor.android.batterystatus.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.app.Fragment;

public class BatteryStatusBroadcastReceiver extends BroadcastReceiver {

    public static String TAG;
    private Activity				mDisplayActivity;
    private Fragment				mMainActivityFragment;
    private DbAdapter mDbAdapter;



    public BatteryStatusBroadcastReceiver() {
        // TAG is static, so every construction overwrites it with the same simple class name.
        TAG = this.getClass().getSimpleName();
    }

    public BatteryStatusBroadcastReceiver(Fragment fragment) {
        this();
        mMainActivityFragment = fragment;
    }

    public BatteryStatusBroadcastReceiver(Activity activity) {
        this();
        mDisplayActivity = activity;
    }

    @Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			context.startService(new Intent(context, BatteryStatusService.class));
		} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

            // A missing level extra falls back to 0 and is stored as such.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            mDbAdapter = new DbAdapter(context);
            mDbAdapter.open();

            // a full battery starts a new recording
            if (level == 100) {
                // Clearing happens before the insert, so the 100 reading becomes the first row of
                // the new recording.
                mDbAdapter.clear();
            }

            mDbAdapter.createValue(System.currentTimeMillis(), level);

            mDbAdapter.close();

            if (mMainActivityFragment != null) {
                mMainActivityFragment.onResume();
            }

		}
    }

}
