package utils;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.smartpanics.android.MakroAPP2.R;

/**
 * The access check before a locked action: the device's own lock (PIN, pattern, password or
 * biometrics). A device without a screen lock has nothing to check against and is let through.
 */
public class AccessGuard {
    public interface Callback {
        void onDenied();

        void onGranted();
    }

    public static void verify(Activity activity, Callback callback) {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Before API 29, or without a secure lock screen, the action is granted without a prompt.
        if (Build.VERSION.SDK_INT < 29 || keyguard == null || !keyguard.isDeviceSecure()) {
            callback.onGranted();
            return;
        }
        // Allowing the device credential lets a PIN, pattern or password stand in for biometrics.
        new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.confirm_identity))
                .setDeviceCredentialAllowed(true)
                .build()
                .authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    // onAuthenticationFailed is not overridden: one unrecognised attempt neither
                    // grants nor denies, and the prompt stays open.
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onGranted();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence message) {
                        callback.onDenied();
                    }
                });
    }
}
