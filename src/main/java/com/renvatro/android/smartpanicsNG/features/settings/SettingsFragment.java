/*
 * Builds the settings screen from its layout and wires three buttons: security pushes
 * SeguridadFragment onto the parent fragment manager through HomeActivity.pushFragment, contacts
 * starts ContactosActivity, and self-test runs a login through SettingsTestRunner, whose listener
 * reports back as a toast. The fragment keeps no state of its own.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.contacts.ContactosActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.test.SettingsTestRunner;
import com.smartpanics.android.MakroAPP2.R;

import login.LoginCredentials;

/** The settings screen: its title and the entries to the security settings, the emergency contacts and the connection self-test. */
public class SettingsFragment extends Fragment {

    public SettingsFragment() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnSecurity).setOnClickListener(
                v -> HomeActivity.pushFragment(getParentFragmentManager(), new SeguridadFragment()));
        view.findViewById(R.id.btnContacts).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), ContactosActivity.class)));
        view.findViewById(R.id.btnSelfTest).setOnClickListener(v -> runSelfTest());
    }

    /** Runs the server checks of SettingsTestRunner with the device's name and phone; the outcome shows as a toast. */
    private void runSelfTest() {
        // The application context is taken now so the listener's toasts don't call
        // requireContext(), which would throw if the fragment is detached by the time the test
        // answers.
        Context context = requireContext().getApplicationContext();
        // Name and phone are read from the server configuration at tap time, so a change made
        // after the screen opened is used.
        new SettingsTestRunner().login(new SettingsTestRunner.TestListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(context, R.string.settings_test_ok, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError() {
                Toast.makeText(context, R.string.settings_test_error, Toast.LENGTH_LONG).show();
            }
        }, new LoginCredentials(RenvaTroApplication.getServerConfig().getName(), RenvaTroApplication.getServerConfig().getPhone()));
    }
}
