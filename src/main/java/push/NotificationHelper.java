/*
 * Registers a high-importance notification channel, named from the notification_center string, on
 * Android 8 and later; create builds the helper and start registers the channel.
 */
package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.smartpanics.android.MakroAPP2.R;

/** Makes the notification channel that push messages and alerts are shown on. */
public class NotificationHelper {
    public static final String CHANNEL_ID = "smartpanics_notifications";
    private final Context context;

    private NotificationHelper(Context context) {
        // Keeps only the application context, so a helper held for long does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public static NotificationHelper create(Context context) {
        return new NotificationHelper(context);
    }

    public void start() {
        // Below API 26 there are no channels, so start does nothing there.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_center), NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
