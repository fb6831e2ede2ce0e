/*
 * Robolectric test of the notification receiver. Two SHOW_NOTIFICATION broadcasts with different
 * content must leave a single notification titled with the later text. That notification's
 * wearable display intent must target MyDisplayActivity with the display-notification flag set to
 * false. Opening the screen with that intent must not post a notification of its own.
 */
package at.dratenor.android.batterystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyPostNotificationReceiverTest {

    private static void show(Application application, String text) {
        application.sendBroadcast(new Intent("at.examplevendor.android.batterystatus.SHOW_NOTIFICATION")
                .putExtra(MyPostNotificationReceiver.CONTENT_KEY, text));
        // Delivers the broadcast before the next send, so the two posts happen in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsOneNotificationWhoseDisplayDoesNotPostAgain() {
        Application application = RuntimeEnvironment.getApplication();
        show(application, "first");
        show(application, "second");

        ShadowNotificationManager notifications =
                shadowOf(application.getSystemService(NotificationManager.class));
        // One notification after two sends: the second replaced the first instead of adding one.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification(0);
        assertEquals("second", Host.postedTitle());

        // getSavedIntent recovers the Intent wrapped inside the display PendingIntent.
        Intent display = shadowOf(new Notification.WearableExtender(notification).getDisplayIntent()).getSavedIntent();
        assertEquals(MyDisplayActivity.class.getName(), display.getComponent().getClassName());
        // The default passed is true, so this fails if the extra is missing: the intent must carry
        // false itself.
        assertFalse(display.getBooleanExtra(MyDisplayActivity.EXTRA_DISPLAY_NOTIFICATION, true));

        Robolectric.buildActivity(MyDisplayActivity.class, display).setup();
        // The title is still "second", so opening the screen with this intent did not post its own
        // text.
        assertEquals("second", Host.postedTitle());
    }
}
