/*
 * Shows up to twelve alert options from the reader config as icon buttons, and each tap or long
 * press routes its option one of three ways: load its URL in an embedded web card, open it in an
 * external app, or start a compose screen when the option has an alert code. Before loading,
 * openUrl replaces placeholders in the URL with device, session and location values. When
 * coordinates are needed, the load waits for the location listener or the GPS dialog result, and
 * both read currentUrl. The scroll, card and webViewBase fields are static and are shared with the
 * static resetToList and closeAlert, so those only work after a view has been created. onResume
 * sends the user back to the list unless a file chooser result has just arrived.
 */
package alerts;

import location.LocationRequester;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;
import com.renvatro.android.smartpanicsNG.features.view.IconButton;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

import model.AlertItem;
import model.Session;

import logging.DebugLogger;

import java.util.ArrayList;

import utils.ImeiUtils;
import common.QueryBuilder;

import dialogs.ConfirmDialog;

public class AlertsFragment extends Fragment {

    private static final String TAG = "c";

    /**
     * These static fields are reassigned on every onCreateView and onViewCreated, so the static
     * methods act on the views of the most recently created instance.
     */
    private static ScrollView alertsScroll;
    private static CardView webCard;
    private static WebViewBase webViewBase;
    private LocationRequester locationRequester;
    private LocationRequester.LocationListener2 locationListener;
    /**
     * Set to true when the user agrees in the GPS dialog to open the location settings.
     */
    private Boolean gpsRequested = false;
    /**
     * Cleared after a file chooser result, so the next onResume keeps the web card open instead
     * of returning to the list.
     */
    private Boolean resumeEnabled = true;

    /**
     * Holds the reader config's alert options, and the zero-based tag on each IconButton indexes
     * into this list.
     */
    ArrayList<AlertItem> options;

    private ImageView closeButton;
    private TextView titleView;
    private WebView webView;
    /**
     * Holds the option URL with every placeholder filled except the coordinates, which the
     * location listener or the dialog result fill in later.
     */
    private String currentUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alerts, container, false);

        alertsScroll = v.findViewById(R.id.fra_alerts_view_alerts);
        webCard = v.findViewById(R.id.cvWv);
        titleView = v.findViewById(R.id.tvTitle);
        closeButton = v.findViewById(R.id.btnCerrar);
        webView = v.findViewById(R.id.wvPage);

        checkPermissions();
        // The listener must exist before openUrl builds a LocationRequester with it.
        initLocationListener();
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onCreate");

        // This list may be null, and then every slot is hidden.
        options = RenvaTroApplication.getReaderConfig().getAlertOptions();

        int[] optionLayouts = {
                R.id.option1,
                R.id.option2,
                R.id.option3,
                R.id.option4,
                R.id.option5,
                R.id.option6,
                R.id.option7,
                R.id.option8,
                R.id.option9,
                R.id.option10,
                R.id.option11,
                R.id.option12
        };

        // The counter runs from 1 to 12 to match option1 to option12, and i - 1 indexes both
        // arrays, so options past the twelfth are never shown. For example, with three options,
        // slots 1 to 3 are filled and slots 4 to 12 are hidden.
        for (int i = 1; i <= 12; i++) {
            LinearLayout optionContainer = view.findViewById(optionLayouts[i - 1]);
            if (options != null && i <= options.size()) {
                AlertItem item = options.get(i - 1);

                // IMAGEN
                IconButton imageView = (IconButton) optionContainer.getChildAt(0);
                // TEXTO
                TextView textView = (TextView) optionContainer.getChildAt(1);

                textView.setText(item.getName());
                // A non-empty alert code selects the icon, and otherwise the option name does.
                imageView.setIconFormat(item.getAlertCode() != null && !item.getAlertCode().equals("") ? item.getAlertCode() : item.getName());
                imageView.setOnLongClickListener(longClickListener);
                imageView.setOnClickListener(clickListener);

                // Stores the zero-based position in options, which both click listeners cast back
                // to int.
                imageView.setTag(i - 1);
            } else {
                optionContainer.setVisibility(View.GONE);
                // 200 marks an unused option slot
                optionContainer.setTag(200);
                optionContainer.setAlpha(0);
            }
        }

        // Built only after the views are found, because it wraps the page WebView.
        webViewBase = new WebViewBase(webView, requireActivity());

        closeButton.setOnClickListener(v -> closeAlert(v));
    }

    /**
     * A static entry point that hides the card, shows the list and blanks the page. It needs a
     * prior onCreateView and onViewCreated, because the static fields are assigned there.
     */
    public static void resetToList() {
        webCard.setVisibility(View.GONE);
        alertsScroll.setVisibility(View.VISIBLE);
        webViewBase.loadUrl("about:blank");
    }

    /**
     * If either the camera or the audio permission is missing, both are requested together.
     */
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissions();
        }
    }

    private void requestCameraPermissions() {
        // getContext() must be an Activity because of this cast. 55 is the request code the grant result
        // comes back with.
        ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 55
        );
    }

    /**
     * With an empty alert code, an openMode of 0 loads the page in the embedded card, and any
     * other openMode hands the URL to an external viewer. An option that has an alert code opens
     * AlertaComposeActivity with its name, icon path, code and title as extras.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            IconButton imageView = (IconButton) v;
            int pos = (int) imageView.getTag();

            if (pos != 200) {

                String imageRef = imageView.getIconPath();

                AlertItem item = options.get(pos);
                String title = item.getName();
                String automaticSMSCode = item.getAlertCode();

                if (automaticSMSCode == null || automaticSMSCode.equals("")) {
                    if (item.getOpenMode() == 0) {
                        titleView.setText(title);
                        currentUrl = item.getUrl();
                        // The flag is true when the URL has no '?' yet, so for a URL with no query
                        // the builder is told that the appended query is the first one.
                        openUrl(currentUrl + QueryBuilder.build(!currentUrl.contains("?")));
                    } else {
                        viewUri(item.getUrl());
                    }
                } else {
                    Intent i = new Intent(getActivity(), AlertaComposeActivity.class);
                    i.putExtra("EXTRA_NAME", title);
                    i.putExtra("EXTRA_ICON", imageRef);
                    i.putExtra("EXTRA_ALERT_CODE", automaticSMSCode);
                    i.putExtra("EXTRA_TITLE", title);
                    startActivity(i);
                }
            }
        }
    };


    /**
     * Does the same routing as the click listener after a 500 ms vibration. Returning true marks
     * the long press as handled, so the click listener does not also fire.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {

            IconButton imageView = (IconButton) v;
            int pos = (int) imageView.getTag();

            if (pos != 200) {

                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrate for 500 milliseconds
                vibrator.vibrate(500);

                String imageRef = imageView.getIconPath();

                AlertItem item = options.get(pos);
                String title = item.getName();
                String automaticSMSCode = item.getAlertCode();

                if (automaticSMSCode == null || automaticSMSCode.equals("")) {
                    if (item.getOpenMode() == 0) {
                        titleView.setText(title);
                        currentUrl = item.getUrl();
                        openUrl(currentUrl + QueryBuilder.build(!currentUrl.contains("?")));
                    } else {
                        viewUri(item.getUrl());
                    }
                } else {
                    Intent i = new Intent(getActivity(), AlertaComposeActivity.class);
                    i.putExtra("EXTRA_NAME", title);
                    i.putExtra("EXTRA_ICON", imageRef);
                    i.putExtra("EXTRA_ALERT_CODE", automaticSMSCode);
                    i.putExtra("EXTRA_TITLE", title);
                    startActivity(i);
                }
                return true;
            }

            return false;
        }
    };

    /**
     * Fills placeholders in order, and String.replace changes every occurrence. The imei is always
     * filled. The account id, username and token are filled only with a session, and tel_idKey
     * only when it is non-empty; otherwise the placeholder stays in the URL. The card is shown
     * even when the load waits for a location.
     */
    private void openUrl(String url) {
        Session session = state.AppState.getSession();

        if (url.contains("{imei}")) {
            String deviceId = ImeiUtils.getImei(requireContext());
            url = url.replace("{imei}", deviceId);
        }

        if (url.contains("{iduenta}") && session != null) {
            url = url.replace("{iduenta}", String.valueOf(session.getAccount().getAccountId()));
        }

        if (url.contains("{username}") && session != null) {
            String username = session.getAccount().getUsername();
            url = url.replace("{username}", username);
        }
        if (url.contains("{token}") && session != null) {
            String token = session.getAccount().getToken();
            url = url.replace("{token}", token);
        }

        if (url.contains("{tel_idKey}")) {
            String telIdKey = state.AppState.getTelIdKey();
            if (!telIdKey.isEmpty()) {
                url = url.replace("{tel_idKey}", telIdKey);
            }
        }

        boolean refreshUrl = true;

        // Both placeholders are needed to defer the load. A URL with only one of them loads at
        // once with that placeholder left unreplaced.
        if (url.contains("{latitud}") && url.contains("{longitud}")) {
            // A new requester is built on every call and replaces the earlier reference, which is
            // the only one that onDestroy stops.
            locationRequester = new LocationRequester(requireContext(), locationListener, common.AlarmType.WEB_ALERT, false);
            if (locationRequester.isEnabled()) {
                Toast.makeText(requireContext(), R.string.getting_location_android, Toast.LENGTH_LONG).show();
                locationRequester.start();
            } else {
                new ConfirmDialog(
                        requireContext(),
                        null,
                        getString(R.string.message_gps),
                        true,
                        getString(R.string.configuration_gps_android),
                        this::onLocationPermissionResult
                ).show();
            }
            // The page is loaded later by the location listener or by onLocationPermissionResult,
            // not here.
            refreshUrl = false;
        }

        // Stored so that the coordinate substitution later starts from this partly filled URL.
        this.currentUrl = url;

        if (refreshUrl) {
            new DebugLogger().i("OPEN URL");
            webViewBase.loadUrl(this.currentUrl);
        }

        alertsScroll.setVisibility(View.GONE);
        webCard.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the URI to any app that handles ACTION_VIEW for it.
     */
    private void viewUri(String uri) {
        Uri uriObj = Uri.parse(uri);
        Intent i = new Intent(Intent.ACTION_VIEW, uriObj);
        startActivity(i);
    }

    /**
     * Each update substitutes into currentUrl without changing it, so later updates can substitute
     * fresh coordinates again. For example, a latitude of -34.6 turns {latitud} into -34.6.
     */
    private void initLocationListener() {
        locationListener = new LocationRequester.LocationListener2() {
            @Override
            public void onLocationUpdate(Location location) {
                new DebugLogger().i("TrackingService triggered by time");

                String lat = String.valueOf(location.getLatitude());
                String lon = String.valueOf(location.getLongitude());

                String url = currentUrl
                        .replace("{latitud}", lat)
                        .replace("{longitud}", lon);

                new DebugLogger().i("OPEN URL");
                Log.i(TAG, "Opern URL");
                webViewBase.loadUrl(url);

            }
        };
    }

    /**
     * Receives a Boolean from ConfirmDialog. True opens the location settings, and false loads the
     * page with both coordinate placeholders removed.
     */
    private void onLocationPermissionResult(Object result) {
        boolean isGranted = (Boolean) result;

        if (isGranted) {
            gpsRequested = true;
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            String url = currentUrl.replace("{latitud}", "").replace("{longitud}", "");
            webViewBase.loadUrl(url);
        }
    }

    private static void closeAlert(View v) {
        webCard.setVisibility(View.GONE);
        alertsScroll.setVisibility(View.VISIBLE);
        webViewBase.loadUrl("about:blank");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WebViewBase.FILE_CHOOSER_REQUEST
        ) {
            webViewBase.handleActivityResult(requestCode, resultCode, intent);
            resumeEnabled = false;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the last requester created by openUrl, if there is one.
        if (locationRequester != null) {
            locationRequester.stop();
            locationListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // isShown is true only when the card and all its ancestors are visible. When the flag was
        // cleared, this resume keeps the card and resets the flag, so the next resume closes the
        // card again.
        if (webCard.isShown() && resumeEnabled) {
            webCard.setVisibility(View.GONE);
            alertsScroll.setVisibility(View.VISIBLE);
        } else {
            resumeEnabled = true;
        }
    }
}
