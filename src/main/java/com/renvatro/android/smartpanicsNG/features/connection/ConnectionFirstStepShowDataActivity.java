/*
 * Shows the connection details passed as extras and, on Connect, tests the server before saving
 * it. Success stores the address and port in the server config. It then goes to the second step
 * when a name or phone is missing, or completes setup directly. Failure only shows an error.
 * Pending tests are disposed with the activity. Back rebuilds the screen it came from, not by
 * popping the back stack.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.smartpanics.android.MakroAPP2.R;

import base.BaseActivity;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import network.ConnectionTester;

/** Shows a QR code's connection data and connects with it once the server answers; Back returns to "from_activity". */
public class ConnectionFirstStepShowDataActivity extends BaseActivity {
    /**
     * Holds the pending connection test so onDestroy can dispose it and no callback reaches a
     * destroyed activity.
     */
    private final CompositeDisposable requests = new CompositeDisposable();
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_show_data_activity);
        setupBaseActivity();
        loadingView = findViewById(R.id.view_loading);
        ((TextView) findViewById(R.id.tvConnectionData)).setText(getString(R.string.conn_data,
                extra("protocol"), extra("ip"), extra("port"), extra("name"), extra("phone"),
                extra("accountId"), extra("grupoId")));
        findViewById(R.id.buttonConnect).setOnClickListener(v -> connect());
        findViewById(R.id.btn_volver).setOnClickListener(v -> onBackPressed());
    }

    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        // Missing extras read as empty strings, so the display and URL building never see null.
        return value == null ? "" : value;
    }

    private void connect() {
        final String server = extra("protocol") + "://" + extra("ip");
        final String port = extra("port");
        loadingView.setVisibility(View.VISIBLE);
        DisposableSingleObserver<String> observer = new DisposableSingleObserver<String>() {
            @Override
            public void onSuccess(String answer) {
                loadingView.setVisibility(View.GONE);
                // The config is written only after the server answered, so a failed test leaves
                // the previous settings untouched.
                RenvaTroApplication.getServerConfig().setIp(server);
                RenvaTroApplication.getServerConfig().setPort(port);
                if (extra("name").isEmpty() || extra("phone").isEmpty()) {
                    Intent intent = new Intent(ConnectionFirstStepShowDataActivity.this, ConnectionSecondStepActivity.class);
                    // Tells the second step that permissions were already handled, so it does not
                    // request them again.
                    intent.putExtra("permisisionRequested", true);
                    startActivity(intent);
                    finish();
                } else {
                    // Name and phone both came from the QR data, so the manual step is skipped.
                    ConnectionSecondStepActivity.completeSetup(ConnectionFirstStepShowDataActivity.this,
                            server, port, extra("name"), extra("phone"));
                }
            }

            @Override
            public void onError(Throwable error) {
                // On failure the user stays here and can retry Connect.
                loadingView.setVisibility(View.GONE);
                Toast.makeText(ConnectionFirstStepShowDataActivity.this, R.string.conn_error, Toast.LENGTH_LONG).show();
            }
        };
        ConnectionTester.test(server + ":" + port, observer);
        requests.add(observer);
    }

    @Override
    public void onBackPressed() {
        // Back returns to the QR landing chooser only when that screen opened this one; otherwise
        // it returns to the first step.
        boolean fromChooser = "act_chooser_landing".equals(getIntent().getStringExtra("from_activity"));
        Intent intent = new Intent(this, fromChooser ? ConnectionChooseQRLandingActivity.class : ConnectionFirstStepActivity.class);
        // The landing URL is passed back so the chooser can show its page again.
        if (fromChooser && getIntent().getStringExtra("landingUrl") != null) {
            intent.putExtra("landingUrl", getIntent().getStringExtra("landingUrl"));
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requests.dispose();
    }
}
