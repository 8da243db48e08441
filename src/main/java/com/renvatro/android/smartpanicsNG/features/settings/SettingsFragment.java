package com.renvatro.android.smartpanicsNG.features.settings;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.smartpanics.android.MakroAPP2.R;

/** The settings screen: its title and the entry to the security settings. */
public class SettingsFragment extends Fragment {

    public SettingsFragment() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnSecurity).setOnClickListener(
                v -> HomeActivity.pushFragment(getParentFragmentManager(), new SeguridadFragment()));
    }
}
