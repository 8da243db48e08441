/*
 * onCreate fills the screen from the launching intent's extras and binds Send to send with the
 * EXTRA_ALERT_CODE extra. send disables the button, builds an AlarmRequest around an
 * UploadListener and hands it to ServiceClient under the id registered for the handler path. The
 * listener decides what happens next: success shows a toast and closes, failure re-enables Send
 * for a retry, and pending events go to the application's event queue. The position comes from
 * lastLocation, which tries GPS and then the network provider.
 */
package com.renvatro.android.smartpanicsNG.features.talerts;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

import java.io.File;
import java.util.Date;
import java.util.List;

import base.BaseActivity;
import requests.AlarmRequest;
import requests.ServiceClient;
import requests.ServiceRequest;
import upload.UploadListener;
import common.AlarmType;
import utils.ImeiUtils;
import common.QueryBuilder;

/**
 * Shows the chosen alert (title, icon, name) and, on Send, sends its alert code to the alarm handler through the
 * request queue (its listener answers on the main thread), with the device's last known position when there is one.
 */
public class AlertaComposeActivity extends BaseActivity {

    private View sendButton, progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta_compose);
        setupWindow();
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tvComposeTitle)).setText(intent.getStringExtra("EXTRA_TITLE"));
        ((TextView) findViewById(R.id.tvComposeName)).setText(intent.getStringExtra("EXTRA_NAME"));
        ImageView icon = findViewById(R.id.ivComposeIcon);
        String iconPath = intent.getStringExtra("EXTRA_ICON");
        int iconResource = intent.getIntExtra("EXTRA_ICON_RESOURCE", 0);
        // The icon source is picked in order: a resource id first, then an existing file at
        // EXTRA_ICON, then the placeholder. For example, resource 0 with a path to a missing file
        // shows ic_alert_option.
        if (iconResource != 0) {
            icon.setImageResource(iconResource);
        } else if (iconPath != null && new File(iconPath).exists()) {
            icon.setImageBitmap(BitmapFactory.decodeFile(iconPath));
        } else {
            icon.setImageResource(R.drawable.ic_alert_option);
        }
        // The colour is set only when the extra is present, so a missing extra keeps the layout's
        // background rather than painting it with 0, which is transparent.
        if (intent.hasExtra("EXTRA_COLOR")) icon.setBackgroundColor(intent.getIntExtra("EXTRA_COLOR", 0));
        sendButton = findViewById(R.id.btnComposeSend);
        progress = findViewById(R.id.pbComposeSending);
        // The alert code is read from the intent at tap time; if the extra is missing, null is
        // passed on to the request.
        sendButton.setOnClickListener(v -> send(intent.getStringExtra("EXTRA_ALERT_CODE")));
        findViewById(R.id.btnComposeCancel).setOnClickListener(v -> finish());
    }

    private void send(String alertCode) {
        // Send is disabled before the request goes out so a second tap can't queue a duplicate
        // alert; only onFailure turns it back on.
        sendButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        Location location = lastLocation();
        // With no known position, latitude, longitude and speed are all sent as the string "0".
        String lat = location == null ? "0" : String.valueOf(location.getLatitude());
        String lon = location == null ? "0" : String.valueOf(location.getLongitude());
        String speed = location == null ? "0" : String.valueOf(location.getSpeed());
        // The request id comes from registering the handler path first; execute later pairs the
        // AlarmRequest with that same id.
        long requestId = ServiceClient.getInstance().register(
                new ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true)));
        AlarmRequest request = new AlarmRequest(new UploadListener() {
            @Override
            public void onPendingEvents(List<String> events, String id) {
                RenvaTroApplication.getInstance().getEventQueue().add(events, id, true);
            }

            @Override
            public void onSuccess(String id, long toastId, String category) {
                Toast.makeText(AlertaComposeActivity.this, R.string.alert_compose_sent, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(String id, long toastId) {
                progress.setVisibility(View.GONE);
                sendButton.setEnabled(true);
                Toast.makeText(AlertaComposeActivity.this, R.string.alert_compose_failed, Toast.LENGTH_LONG).show();
            }
        }, new Date().getTime(), AlarmType.EVENT, RenvaTroApplication.getInstance().getPriority(), 0, alertCode,
                ImeiUtils.getImei(this), lat, lon, speed, "NULL", Math.round(ImeiUtils.getBatteryLevel(this)), 0,
                "", "", "", "", "", ", sV");
        ServiceClient.getInstance().execute(request, requestId);
    }

    private Location lastLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // getLastKnownLocation returns a cached fix without starting the provider, so the
            // position may be old. The network fix is asked for only when GPS has none.
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }
}
