package common;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import language.LanguageStore;

/**
 * The parameters that identify this device on every server request: its IMEI, the phone it is
 * registered with and its language.
 */
public final class QueryBuilder {

    private QueryBuilder() {
    }

    /** @param firstParam true when the URL has no "?" yet. */
    public static String build(boolean firstParam) {
        String phone = RenvaTroApplication.getServerConfig().getPhone();
        // For example, build(true) with no phone gives "?imei=…&phone=&lang=…". Every value is
        // URI-encoded.
        return (firstParam ? "?" : "&")
                + "imei=" + Uri.encode(RenvaTroApplication.getConfigStore().getImei())
                + "&phone=" + Uri.encode(phone == null ? "" : phone)
                + "&lang=" + Uri.encode(LanguageStore.getCode());
    }
}
