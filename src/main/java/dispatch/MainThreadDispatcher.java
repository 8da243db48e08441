package dispatch;

import android.content.Context;
import android.os.Handler;

/**
 * Keeps the main-thread handler the application hands over at start.
 */
public final class MainThreadDispatcher {
    private static Handler handler;

    private MainThreadDispatcher() {
    }

    public static void init(Context context, Handler mainHandler) {
        // Each call replaces the handler kept from any earlier call.
        handler = mainHandler;
    }
}
