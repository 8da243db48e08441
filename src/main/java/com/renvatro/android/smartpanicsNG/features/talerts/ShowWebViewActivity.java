/*
 * Shows a page in a wrapped WebView, taking its URL from the `EXTRA_URL` extra and filling its
 * `{...}` placeholders. `onCreate` reads the URL, and `initViews` sets the title from
 * `from_activity` or the reader config. It then appends the `QueryBuilder` query and calls
 * `loadUrl`. `loadUrl` substitutes device, session and key placeholders. When both coordinate
 * placeholders are present, it hands loading to a location path: a settings dialog if location is
 * off, the last known position if permissions are granted, or a permission request. The `url`
 * field keeps the substituted URL so `onGpsDialogResult`, `onRequestPermissionsResult`, `onResume`
 * and the location listener can fill coordinates later.
 */
package com.renvatro.android.smartpanicsNG.features.talerts;

import location.LocationRequester;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.BaseActivity;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

import logging.DebugLogger;

import model.Session;

import java.lang.reflect.Method;

import state.AppState;

import utils.ImeiUtils;
import common.QueryBuilder;

import dialogs.ConfirmDialog;

public class ShowWebViewActivity extends BaseActivity {

    private static final String TAG = "ShowWebViewActivity";

    private RelativeLayout webContainer;
    private WebViewBase webView;
    private Button closeButton;
    private String fromActivity, url;
    /**
     * Set when the user is sent to the location settings screen; `onResume` sees it and retries
     * `loadUrl` on return.
     */
    private Boolean locationPending = false;

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews() {
        closeButton = findViewById(R.id.fra_alerts_btn_close_webview);
        webContainer = findViewById(R.id.fra_alerts_view_web);
        WebView webView = findViewById(R.id.fra_alerts_webview);

        try {
            // A missing method surfaces as `NoSuchMethodException` and lands in the catch, which
            // only logs, so the page still loads.
            final Method enableChromeMethod =  WebSettings.class.getMethod("setMixedContentMode", Integer.TYPE);
            if (enableChromeMethod == null) {
                Log.e("WebSettings", "Error getting setMixedContentMode method");
            } else {
                // Compatibility mode lets a secure page load some insecure subresources instead of
                // blocking all of them.
                enableChromeMethod.invoke(webView.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            }
        } catch (final Exception ex) {
            Log.e("WebSettings", "Error calling setMixedContentMode: " + ex.getMessage(), ex);
        }

        TextView title = findViewById(R.id.act_event_estaqui_txt_title);
        title.setTextColor(Color.parseColor(getString(R.string.text_color)));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String titleText = "";

        // The field wraps the layout's WebView; every later load goes through this wrapper, not
        // the raw view.
        this.webView = new WebViewBase(webView, this);

        // Poll screens and the alarms screen get fixed uppercase titles; any other caller uses the
        // reader config title as-is, or the uppercase utilities string when that title is null or
        // empty.
        if (getIntent().hasExtra("from_activity")) {
            fromActivity = getIntent().getStringExtra("from_activity");

            if (fromActivity.equals("act_polls") || fromActivity.equals("act_notification_poll")) {
                titleText = getString(R.string.encuestas).toUpperCase();
            } else if (fromActivity.equals("act_my_alarms")) {
                titleText = getString(R.string.my_alarms).toUpperCase();
            } else {
                if (RenvaTroApplication.getReaderConfig().getTitle() != null
                        && !RenvaTroApplication.getReaderConfig().getTitle().isEmpty())
                    titleText = RenvaTroApplication.getReaderConfig().getTitle();
                else
                    titleText = getString(R.string.utilities).toUpperCase();
            }
        } else {
           titleText = RenvaTroApplication.getReaderConfig().getTitle().toUpperCase();
        }

        title.setText(titleText);

        // `url` must already be set by `onCreate`; the argument to `build` is true only when the
        // URL has no '?' yet.
        loadUrl(url + QueryBuilder.build(!url.contains("?")));
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) RenvaTroApplication.getInstance()
                .getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Receives the `ConfirmDialog` answer as a `Boolean`. True opens location settings and marks
     * the load pending; false loads the stored URL with 0.0 for both coordinates.
     */
    private void onGpsDialogResult(Object activate) {
        if ((Boolean) activate) {
            locationPending = true;
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            String urlAux = url.replace("{latitud}", String.valueOf(0.0))
                    .replace("{longitud}", String.valueOf(0.0));
            webView.loadUrl(urlAux);
        }
    }

    private void loadUrl(String url) {
        Session state = AppState.getSession();
        boolean loadWebView = true;

        // Each placeholder is replaced only when present. With no session, the account id,
        // username and token placeholders stay in the URL as literal text.
        if (url.contains("{imei}")) {
            url = url.replace("{imei}", ImeiUtils.getImei(this));
        }
        if (url.contains("{iduenta}") && state != null) {
            url = url.replace("{iduenta}", String.valueOf(state.getUser().getAccountId()));
        }
        if (url.contains("{username}") && state != null) {
            url = url.replace("{username}", state.getUser().getUsername());
        }
        if (url.contains("{token}") && state != null) {
            url = url.replace("{token}", state.getUser().getToken());
        }
        if (url.contains("{tel_idKey}") && !AppState.getTelIdKey().isEmpty()) {
            url = url.replace("{tel_idKey}", AppState.getTelIdKey());
        }
        // Coordinates need the location settings or permissions first, so loading is handled here
        if (url.contains("{latitud}") && url.contains("{longitud}")) {
            // The coordinate path loads the page itself or later, so the plain load at the end is
            // skipped.
            loadWebView = false;

            if (!isLocationEnabled()) {
                new ConfirmDialog(this,
                        null,
                        getString(R.string.message_gps),
                        true,
                        getString(R.string.configuration_gps_android),
                        (Object o) -> {
                            onGpsDialogResult(o);
                        }
                ).show();
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {

                LocationManager locationManager =
                        (LocationManager) RenvaTroApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);

                // The passive provider gives only a cached fix and may return null, in which case
                // both coordinates become 0.0.
                Location mCurrentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (mCurrentLocation != null) {
                    url = url.replace("{latitud}", String.valueOf(mCurrentLocation.getLatitude()))
                            .replace("{longitud}", String.valueOf(mCurrentLocation.getLongitude()));
                } else {
                    url = url.replace("{latitud}", String.valueOf(0.0))
                            .replace("{longitud}", String.valueOf(0.0));
                }
                webView.loadUrl(url);

            } else {
                // Request code 3000 is the one `onRequestPermissionsResult` checks; the page stays
                // unloaded until that callback runs.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}, 3000);
            }
        }

        // In the permission-granted branch `url` is already filled. In the dialog and request
        // branches it still holds the coordinate placeholders, which the later callbacks replace.
        this.url = url;

        if (loadWebView) {
            webView.loadUrl(url);
        }
    }

    /**
     * Fills the stored URL's coordinate placeholders with the update's position and loads it; if
     * `url` no longer holds the placeholders, `replace` leaves it unchanged.
     */
    LocationRequester.LocationListener2 locationListener = new LocationRequester.LocationListener2() {
        @Override
        public void onLocationUpdate(Location location) {
            new DebugLogger().i("TrackingService triggered by time");

            String urlAux = url.replace("{latitud}", String.valueOf(location.getLatitude()))
                    .replace("{longitud}", String.valueOf(location.getLongitude()));
            Log.i(TAG, "Open URL: " + urlAux);
            webView.loadUrl(urlAux);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location, is checked. If granted, calling `loadUrl` again
        // now takes the permission-granted branch; if denied, the page loads with 0.0 coordinates.
        if (requestCode == 3000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadUrl(url);
            } else {
                String urlAux = url.replace("{latitud}", String.valueOf(0.0))
                        .replace("{longitud}", String.valueOf(0.0));
                webView.loadUrl(urlAux);
            }
        }
    }

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        setContentView(R.layout.activity_show_web_view);

        Log.d(TAG, "onCreate");

        // A default that `initViews` replaces whenever the `from_activity` extra is present.
        fromActivity = "act_my_alerts";

        if (getIntent().getExtras() != null)
            url = getIntent().getExtras().getString("EXTRA_URL");

        // `initViews` triggers the first load, so `url` has to be read from the extras before it
        // runs.
        initViews();
        setupWindow();
    }

    @Override
    protected void onResume() {
        // After returning from settings, the load is retried with the stored URL; if location is
        // still off, the dialog appears again. The flag is cleared only after the call.
        if (locationPending) {
            loadUrl(url);
            locationPending = false;
        }

        super.onResume();
    }
}
