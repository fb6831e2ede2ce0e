/*
 * Turns a broadcast carrying status text into a single wearable notification whose title is that
 * text and whose on-watch display opens MyDisplayActivity. The activity is started with its
 * notification extra set to false, so its onResume does not send another notification broadcast
 * from inside the notification.
 */
package at.dratenor.android.batterystatus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * creates the notification to display it on wear-device
 */
public class MyPostNotificationReceiver extends BroadcastReceiver {
    public static final String CONTENT_KEY = "contentText";

    public static String TAG;

    public MyPostNotificationReceiver() {
        TAG = getClass().getSimpleName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent displayIntent = new Intent(context, MyDisplayActivity.class);  // activity shown inside the notification
        displayIntent.putExtra(MyDisplayActivity.EXTRA_DISPLAY_NOTIFICATION, false);

        String contentText = intent.getStringExtra(CONTENT_KEY);
        // The PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so each broadcast reuses
        // one PendingIntent and refreshes its extras.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(contentText)
                .extend(new Notification.WearableExtender()
                                .setDisplayIntent(
                                        PendingIntent.getActivity(context, 0,
                                                displayIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                                )
                ).build();

        NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each broadcast replace the previous notification.
        systemService.notify(0, notification);
    }
}
