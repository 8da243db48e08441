package com.renvatro.android.smartpanicsNG.features.flowinit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionChooseQRLandingActivity;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.smartpanics.android.MakroAPP2.R;

import login.LoginStore;

/**
 * The launcher: a device with a server and its name and phone goes home, one with a server only (a provider
 * connection) to the name and phone, one without to the connection screens.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash only routes, and finish() takes it off the back stack so Back from the next
        // screen does not return here.
        startActivity(new Intent(this, nextScreen(this)));
        finish();
    }

    /**
     * Picks the first screen from stored state alone; it needs nothing but a Context.
     */
    static Class<? extends Activity> nextScreen(Context context) {
        String ip = RenvaTroApplication.getServerConfig().getIp();
        // A null or empty ip both count as not connected.
        if (ip != null && !ip.isEmpty()) {
            // Connected but with no stored phone yet: the second connection step comes before
            // home.
            return LoginStore.getPhone().isEmpty() ? ConnectionSecondStepActivity.class : HomeActivity.class;
        }
        // With no server, a landing_url of exactly "not_set" opens the manual first step; any
        // other value opens the QR landing screen.
        return "not_set".equals(context.getString(R.string.landing_url))
                ? ConnectionFirstStepActivity.class : ConnectionChooseQRLandingActivity.class;
    }
}
