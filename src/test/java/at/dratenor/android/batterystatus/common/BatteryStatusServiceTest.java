/*
 * Checks that a started service records each battery broadcast and stops once destroyed.
 * readings() counts the stored rows and is shared with the receiver test.
 */
package at.dratenor.android.batterystatus.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import at.dratenor.android.batterystatus.Host;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusServiceTest {

    static int readings() {
        DbAdapter dbAdapter = new DbAdapter(RuntimeEnvironment.getApplication()).open();
        int count = dbAdapter.getValues().getCount();
        dbAdapter.close();
        return count;
    }

    @Test
    public void recordsEveryBatteryChangeWhileRunning() {
        ServiceController<BatteryStatusService> service =
                Robolectric.buildService(BatteryStatusService.class).create().startCommand(0, 1);
        Host.feedBattery(50, false);
        Host.feedBattery(49, false);
        // Each feed idled the looper, so both readings were stored by the time of this check.
        assertEquals(2, readings());

        service.destroy();
        Host.feedBattery(48, false);
        // After destroy the receiver is gone, so 48 adds nothing and the count stays at 2.
        assertEquals(2, readings());
    }
}
