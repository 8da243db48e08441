/*
 * Collects a name and phone and finishes connection setup through completeSetup. That method is
 * also called by the QR data screen when those values are already known. It saves the server
 * config and login store, then logs in. When login answers, it restarts the app's task at the
 * splash screen.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.smartpanics.android.MakroAPP2.R;

import base.BaseActivity;
import login.LoginStore;

/** After the typed server answered: the name and phone the device logs in with. */
public class ConnectionSecondStepActivity extends BaseActivity {
    private EditText nameField, phoneField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_second_step_activity);
        setupBaseActivity();
        nameField = findViewById(R.id.inputNombre);
        phoneField = findViewById(R.id.inputTelefono);
        findViewById(R.id.buttonContinue).setOnClickListener(v -> onContinueClicked());
        // Permissions are requested here only when the previous screen did not already handle
        // them.
        if (!getIntent().getBooleanExtra("permisisionRequested", false)) {
            requestMissingPermissions(getMissingPermissions());
        }
    }

    private void onContinueClicked() {
        String name = nameField.getText().toString().trim();
        // Name is trimmed; the phone loses every space, so "555 12 34" becomes "5551234".
        String phone = phoneField.getText().toString().replaceAll(" ", "");
        if (name.isEmpty() || phone.isEmpty()) {
            Toast.makeText(this, R.string.check_fields, Toast.LENGTH_LONG).show();
            return;
        }
        // Uses the server and port the QR data screen saved after its successful test.
        completeSetup(this, RenvaTroApplication.getServerConfig().getIp(),
                RenvaTroApplication.getServerConfig().getPort(), name, phone);
    }

    /** Stores the server ("protocol://host"), port, name and phone, logs in and, once it answered, hands over to the launcher. */
    public static void completeSetup(Activity activity, String server, String port, String name, String phone) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // The values are stored before login, so the login that follows uses the new server and
        // account.
        app.saveServerConfig(server, port, name, phone);
        LoginStore.setServerUrl(server);
        LoginStore.setServerPort(port);
        LoginStore.setName(name);
        LoginStore.setPhone(phone);
        app.login(() -> {
            Intent intent = new Intent(activity, SplashActivity.class);
            // Clearing the task removes the setup screens, so Back from the splash cannot return
            // to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }
}
