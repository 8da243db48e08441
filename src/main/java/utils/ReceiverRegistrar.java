/*
 * Registers a receiver through one shared instance: from API 33 onward it passes an exported or
 * not-exported flag, and below that it uses the two-argument call without a flag.
 */
package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** Registers a receiver, exported or not (the flag Android 13+ requires). */
public final class ReceiverRegistrar {
    public static final ReceiverRegistrar INSTANCE = new ReceiverRegistrar();
    /**
     * Their values match the Context flags of the same names.
     */
    private static final int RECEIVER_EXPORTED = 0x2;
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    private ReceiverRegistrar() {
    }

    public void register(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, exported ? RECEIVER_EXPORTED : RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
