/*
 * Keeps a battery-change receiver registered for exactly the service's lifetime: it is added in
 * onCreate and removed in onDestroy. Every ACTION_BATTERY_CHANGED broadcast in between is handed
 * to BatteryStatusBroadcastReceiver, which stores it.
 */
package at.dratenor.android.batterystatus.common;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Records every battery change through a BatteryStatusBroadcastReceiver while it runs, so that
 * readings are stored while no screen is open.
 */
public class BatteryStatusService extends Service {

    private BatteryStatusBroadcastReceiver mBatteryStatusBroadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        mBatteryStatusBroadcastReceiver = new BatteryStatusBroadcastReceiver();
        registerReceiver(mBatteryStatusBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onDestroy() {
        // Unregistering here is what stops recording: BatteryStatusServiceTest expects no new row
        // after destroy.
        unregisterReceiver(mBatteryStatusBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means no client can bind, so the service runs only when started, as the tests do
        // with startCommand.
        return null;
    }
}
