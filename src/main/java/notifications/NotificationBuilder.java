/*
 * Builds notifications for one low-importance channel whose user-visible name is the app name; the
 * constructor registers that channel first, so every builder from createBuilder posts to a channel
 * that exists.
 */
package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.smartpanics.android.MakroAPP2.R;

/**
 * Builds the app's notifications on its one channel, creating the channel on Android 8 and later.
 */
public class NotificationBuilder {

    public static final String CHANNEL_ID = "renvatro_services";

    private final Context context;

    public NotificationBuilder(Context context) {
        this.context = context;
        // Channels exist only from API 26; below that the compat builder ignores the channel ID.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each new instance registers the same ID again, which does not add a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public NotificationCompat.Builder createBuilder(String title, String text) {
        // The builder is returned unbuilt, so callers can still set more options before posting
        // it.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(text);
    }
}
