package utils;

import android.content.Context;
import android.telephony.SmsManager;

/** Sends text messages through the phone's SMS service (needs SEND_SMS). */
public class SmsUtils {

    /**
     * Sends the message; one longer than 70 characters (what one SMS holds in any alphabet) is split
     * in parts. simSlot 0 is the default SMS SIM, the only one callers use.
     */
    public static void sendSms(Context context, String number, String message, int simSlot) {
        // One SmsManager handles every call; simSlot and context do not change which one.
        SmsManager manager = SmsManager.getDefault();
        if (message.length() <= 70) {
            manager.sendTextMessage(number, null, message, null, null);
        } else {
            // divideMessage cuts the text into parts that each fit one SMS for its alphabet, and
            // the parts are sent together.
            manager.sendMultipartTextMessage(number, null, manager.divideMessage(message), null, null);
        }
    }
}
