package notifications;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

/**
 * The notification center of the side menu. The badge listener is told the stored unread flag when it is set, and
 * "nothing unread" once the center is opened, which marks the notifications read.
 */
public class NotificationCenterFragment extends Fragment {

    public interface BadgeListener {
        void onBadgeChanged(boolean hasUnread);
    }

    private static BadgeListener badgeListener;

    public NotificationCenterFragment() {
        super(R.layout.fragment_notification_center);
    }

    /**
     * The listener is kept in a static field, so it outlives the fragment, and each call replaces
     * the previous one.
     */
    public static void setBadgeListener(BadgeListener listener) {
        badgeListener = listener;
        // The flag RenvaTroApplication.setParameterUnread stores.
        boolean unread = RenvaTroApplication.getInstance().getSharedPreferences("PARAMETER_NOTIFICATIONS", Context.MODE_PRIVATE)
                .getBoolean("PARAMETER_HERE_NOTIFICATION_UNREAD", false);
        // The listener must not be null, since it is called at once with the stored flag.
        listener.onBadgeChanged(unread);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored flag is cleared first, so a later setBadgeListener reads false too.
        RenvaTroApplication.getInstance().setParameterUnread(false);
        if (badgeListener != null) badgeListener.onBadgeChanged(false);
    }
}
