/*
 * Lets the user connect either by scanning a QR code or by opening a landing page, after a
 * permission step. onCreate settles the landing URL from the launching intent, may forward
 * straight to the landing page, then builds the layout and skips the permission intro when nothing
 * is missing. A scan result returns through onActivityResult, where the code is parsed, optionally
 * validated, and, when it holds an IP and port, passed to the first connection step after both API
 * clients are reset. The landingUrl field is shared by the form button, the invalid-QR dialog and
 * the extras sent onward.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;

import qrcode.QrContent;

import api.ApiClient;
import api.ConnectionClient;

import base.BaseActivity;

import base.ConnectionCallbacks;

/**
 * Activity that offers connecting either by scanning a QR code or by opening the services
 * landing page.
 */

public class ConnectionChooseQRLandingActivity extends BaseActivity implements ConnectionCallbacks {

    /**
     * Request code matched in onActivityResult to recognise the scanner's result.
     */
    private static final int RESULT_QR_SCAN = 1;

    private LinearLayout infoLayout, stepsLayout, permissionInfoLayout, stepOneLayout;
    private ScrollView stepOneScrollView;
    private CardView startButtonCard;
    private TextView nameText;
    private ImageView arrowImage;

    /**
     * Kept when the launching intent has no landingUrl extra.
     */
    private String landingUrl = "about:blank";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().hasExtra("landingUrl")) {
            landingUrl = getIntent().getStringExtra("landingUrl");
            if(!getString(R.string.landing_url).contentEquals("not_set")) {
                int cutFrom = landingUrl.indexOf("?");
                String fancyPart = "";
                if(cutFrom > 0)
                    fancyPart = landingUrl.substring(cutFrom);
                landingUrl = getString(R.string.landing_url) + fancyPart;
            }
        }
        Log.d("@-ConnChooseQRLand", "landing url: " + landingUrl);
        // In Case Custom app is built not displaying The QR Scanning Activity, go Directly:
        openLandingIfConfigured();

        initViews();
        // With no missing permissions, the intro scroll view and start button are hidden and step
        // one is shown at once, the same result a tap on the start button gives.
        if(getMissingPermissions().size() == 0) {
            stepOneScrollView.setVisibility(View.GONE);
            startButtonCard.setVisibility(View.GONE);
            stepOneLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks permission state each time the activity comes back to the foreground.
        updatePermissionState();
    }

    protected void initViews() {
        setContentView(R.layout.connection_choose_qrlanding_activity);

        infoLayout = findViewById(R.id.llInfo);
        stepsLayout = findViewById(R.id.llSteps);
        permissionInfoLayout = findViewById(R.id.ll_perm_info);
        stepOneScrollView = findViewById(R.id.svStep1);
        startButtonCard = findViewById(R.id.btn_comenzar);
        stepOneLayout = findViewById(R.id.llStep1);
        nameText = findViewById(R.id.tvNombre);
        arrowImage = findViewById(R.id.ivFlecha);

        TextView versionText = findViewById(R.id.tvAppVersion);
        // The version label is a fixed string, not read from the package.
        versionText.setText(getString(R.string.app_name) + " " + "V24.09.20");

        // Add behaviour to Buttons:
        findViewById(R.id.btnReadQR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQrScan();
            }
        });

        findViewById(R.id.btnForm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLandingPage(landingUrl);
            }
        });

        startButtonCard.setOnClickListener((View v) -> onStartButtonClick(v));
    }

    private void onStartButtonClick(View v) {
        // While permissions are missing, a tap relabels the button, shows the arrow and requests
        // them; only a tap with none missing moves on to step one.
        if (this.getMissingPermissions().size() != 0) {
            nameText.setText(getString(R.string.next));
            arrowImage.setVisibility(View.VISIBLE);
            requestMissingPermissions(getMissingPermissions());
        } else {
            stepOneScrollView.setVisibility(View.GONE);
            startButtonCard.setVisibility(View.GONE);
            stepOneLayout.setVisibility(View.VISIBLE);
        }
    }

    public void startQrScan()  {
        // The scanner starts only with camera permission; otherwise the user is told and all
        // missing permissions are requested, so they must tap again once granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, QrScannerActivity.class);
            startActivityForResult(intent, RESULT_QR_SCAN);
        } else {
            Toast.makeText(this, R.string.permission_denied_android, Toast.LENGTH_LONG).show();
            requestMissingPermissions(getMissingPermissions());
        }
    }

    private void openLandingPage(String landingUrl) {
        Intent intent = new Intent(this, ConnectionLandingPageActivity.class);
        intent.putExtra("landingUrl", landingUrl);
        startActivity(intent);
    }

    private void openLandingIfConfigured() {
        // Compared case-insensitively, so "TRUE" or "True" in the resource also forwards.
        if(getApplication().getString(R.string.showWebviewDirectly).equalsIgnoreCase("true")) {
            openLandingPage(landingUrl);
        }
    }

    @Override
    public void onPermissionsUpdated() {
        // Called through ConnectionCallbacks so the screen follows permission changes reported
        // outside onResume.
        updatePermissionState();
    }


    public void btnCerrarInfo(View view) {
        // Hides the info and permission panels together and brings back the steps list;
        // infoPermisos does the reverse.
        infoLayout.setVisibility(View.GONE);
        permissionInfoLayout.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.VISIBLE);
    }
    public void infoPermisos(View view) {
        stepsLayout.setVisibility(View.GONE);
        permissionInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for this request code is handled; a cancelled scan changes
        // nothing.
        if (requestCode == RESULT_QR_SCAN && resultCode == Activity.RESULT_OK) {
            // QR done so use values from Data.
            String code = data.getStringExtra("code");
            // Parsed before the validity check; the result is used only when validation is off or
            // the code passes.
            final QrContent connectionData = QrContent.parse(code);

            // If invalid QR codes are rejected and this one is not valid, offer the landing page instead.
            if (RenvaTroApplication.getConfigStore().isQrValidationEnabled() &&
                    !QrContent.isValid(code)) {
                // A rejected code shows a dialog whose OK button opens the landing page instead,
                // and the method returns without starting the connection.
                String appName = getString(R.string.app_name);
                String alertMessage = String
                        .format(getString(R.string.alert_body_qr_invalido), appName);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.connection)
                        .setPositiveButton(R.string.ok_android, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                                openLandingPage(landingUrl);
                            }
                        });
                builder.setMessage(alertMessage);
                builder.create();
                builder.show();
                return;
            }

            // Check if QR didn't have empty mandatory fields then launch Activity, else do nothing.
            if (!connectionData.getIp().isEmpty() &&
                    !connectionData.getPort().isEmpty()) {
                Intent i = new Intent(
                        this,
                        ConnectionFirstStepShowDataActivity
                        .class);
                // CLEAR_TOP together with finish keeps this chooser off the back stack once a
                // connection step starts.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("protocol", connectionData.getProtocol());
                i.putExtra("ip", connectionData.getIp());
                i.putExtra("port", connectionData.getPort());
                i.putExtra("name", connectionData.getName());
                i.putExtra("phone", connectionData.getPhone());
                i.putExtra("accountId", connectionData.getAccountId());
                i.putExtra("grupoId", connectionData.getGroupId());
                i.putExtra("from_activity", "act_chooser_landing");
                i.putExtra("landingUrl", landingUrl);

                // Both clients are reset right before the next screen starts with the new
                // connection data.
                ConnectionClient.reset();
                ApiClient.reset();
                startActivity(i);
                finish();
            }

            return;
        }
    }
}
