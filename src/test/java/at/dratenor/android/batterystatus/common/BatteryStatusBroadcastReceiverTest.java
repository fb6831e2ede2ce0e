/*
 * Tests the battery receiver two ways. Calling onReceive directly must store one row per reading.
 * A level of 100 must leave only its own row, timed by the wall clock at receipt. Sending
 * ACTION_BOOT_COMPLETED through the application must start BatteryStatusService.
 */
package at.dratenor.android.batterystatus.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusBroadcastReceiverTest {

    @Test
    public void storesEachReadingAndAFullBatteryStartsANewRecording() {
        Application application = RuntimeEnvironment.getApplication();
        // Invoked directly, so no registration or looper idling is needed.
        BatteryStatusBroadcastReceiver receiver = new BatteryStatusBroadcastReceiver();
        long before = System.currentTimeMillis();
        // These intents carry only the level, with no status or plug extras.
        receiver.onReceive(application, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 99));
        receiver.onReceive(application, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 98));
        // The row count comes from the service test's helper, since both tests share the same
        // table.
        assertEquals(2, BatteryStatusServiceTest.readings());

        receiver.onReceive(application, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100));
        DbAdapter dbAdapter = new DbAdapter(application).open();
        Cursor cursor = dbAdapter.getValues();
        // The earlier rows for 99 and 98 are gone; only the full reading remains.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(100, cursor.getInt(cursor.getColumnIndex(DbAdapter.KEY_VALUE)));
        long time = cursor.getLong(cursor.getColumnIndex(DbAdapter.KEY_TIME));
        // The stored time lies between the test's start and now, so it is the wall-clock time at
        // receipt.
        assertTrue(time >= before && time <= System.currentTimeMillis());
        cursor.close();
        dbAdapter.close();
    }

    @Test
    public void bootCompletedStartsTheService() {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast to any receiver the app declares for it.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(BatteryStatusService.class.getName(), started.getComponent().getClassName());
    }
}
