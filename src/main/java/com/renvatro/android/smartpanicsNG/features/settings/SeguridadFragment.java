package com.renvatro.android.smartpanicsNG.features.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The security settings: one switch, the stored lock setting that lockPolicy answers from. */
public class SeguridadFragment extends Fragment {

    /**
     * The check callers use; lockPolicy below is the one backed by the stored setting.
     */
    public interface LockPolicy {
        boolean isEnabled(Context context);
    }

    /**
     * lockPolicy and the switch share PREFS and KEY_LOCK; renaming either loses the stored
     * setting.
     */
    static final String PREFS = "SECURITY";
    static final String KEY_LOCK = "LOCK_POLICY";

    /** Whether alarms and settings ask for the access check (off until the user turns it on). */
    public static final LockPolicy lockPolicy = context ->
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LOCK, false);

    public SeguridadFragment() {
        super(R.layout.fragment_seguridad);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SwitchCompat lockSwitch = view.findViewById(R.id.swLockPolicy);
        // Set before the listener is attached, so this initial setChecked does not write back.
        lockSwitch.setChecked(lockPolicy.isEnabled(requireContext()));
        // Each toggle is stored at once with apply(), asynchronously; lockPolicy reads the same
        // preferences.
        lockSwitch.setOnCheckedChangeListener((button, checked) -> requireContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_LOCK, checked).apply());
    }
}
