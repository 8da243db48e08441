/*
 * Runs the first step of connection setup. In manual mode (providerId 0) the user types or scans a
 * server address; with a positive provider id the user picks a country and then a provider, whose
 * address fills the fields. onCreate reads the provider id before initViews, which picks
 * initProviderViews or initManualViews. The test button leads to connectToServer, which either
 * shows a result panel or opens the next screen. The step panels' visibility is the shared state:
 * each handler checks isShown on a panel to decide what a tap does. ServerPrefs keeps the fields
 * across stops and restarts, and a hidden button exports a diagnostic log through LogExportTask.
 */
package com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionFirstStepShowDataActivity;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionSecondStepActivity;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import adapters.CountrySpinnerAdapter;

import alarmlog.AlarmLogEntry;

import api.ApiClient;
import api.ConnectionClient;
import api.ProviderService;

import base.BaseActivity;

import countries.Aplicacion;
import countries.AplicacionPais;

import dealer.DealerPrefs;

import dialogs.ConfirmDialog;

import listeners.ResultListener;

import logging.DebugLogger;

import network.ConnectionTester;

import prefs.PrefsManager;
import prefs.ServerPrefs;

import providers.Provider;

import qrcode.QrContent;

import repository.AlarmLogRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tracking.TrackingSettings;

import common.Constants;
import utils.EncodingUtils;
import utils.ImeiUtils;
import utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

/**
 * View references are fields bound in initViews, so they stay null until onCreate has called it;
 * every click handler and callback assumes that has happened.
 */
public class ConnectionFirstStepActivity extends BaseActivity {
    private static final String TAG = "@-" + ConnectionFirstStepActivity.class.getSimpleName();
    private final int maxSteps = 2;
    /**
     * True when the launching intent carried any extras at all; onStart then clears the fields
     * instead of restoring saved values, for the whole life of this instance.
     */
    private boolean hasExtras = false;
    /**
     * Receives the "back_button_pressed" extra; it stays "" without extras and, as with any
     * Bundle.getString on a missing key, may become null when extras exist but lack that key.
     */
    private String backButtonState = "";
    private RelativeLayout loadingView;
    private CardView testButton, qrButton, backButton, manualButton, startButton;
    private AppCompatEditText ipField, portField;
    private ScrollView step1Scroll;
    private TextView nameText;
    private ImageView arrowImage;
    private LinearLayout manualConnLayout, successLayout, errorLayout, connTypeLayout, infoLayout,
            stepsLayout, permissionInfoLayout, manualInfoLayout, connTypeInfoLayout, step1Layout;
    /**
     * Every connection-test observer is added here, and onDestroy disposes them all, so a test
     * that finishes after the screen is gone does not touch its views.
     */
    private final CompositeDisposable requestManager = new CompositeDisposable();

    /**
     * These static accessors give the anonymous listeners and Retrofit and Rx callbacks below a
     * single way to reach the activity's fields and methods through
     * ConnectionFirstStepActivity.this.
     */
    static CardView getTestButton(ConnectionFirstStepActivity activity) {
        return activity.testButton;
    }

    static CardView getProviderButton(ConnectionFirstStepActivity activity) {
        return activity.providerButton;
    }

    static CardView getBackButton(ConnectionFirstStepActivity activity) {
        return activity.backButton;
    }

    static AppCompatEditText getIpField(ConnectionFirstStepActivity activity) {
        return activity.ipField;
    }

    static AppCompatEditText getPortField(ConnectionFirstStepActivity activity) {
        return activity.portField;
    }

    static LinearLayout getErrorLayout(ConnectionFirstStepActivity activity) {
        return activity.errorLayout;
    }

    static LinearLayout getManualConnLayout(ConnectionFirstStepActivity activity) {
        return activity.manualConnLayout;
    }

    static LinearLayout getSuccessLayout(ConnectionFirstStepActivity activity) {
        return activity.successLayout;
    }

    static LogExportTask getLogTask(ConnectionFirstStepActivity activity) {
        return activity.logTask;
    }

    static boolean isPermissionRequested(ConnectionFirstStepActivity activity) {
        return activity.permissionRequested;
    }

    static List getProviderList(ConnectionFirstStepActivity activity) {
        return activity.providerList;
    }

    static void setLogTask(ConnectionFirstStepActivity activity, LogExportTask logExportTask) {
        activity.logTask = logExportTask;
    }

    static void setProviderList(ConnectionFirstStepActivity activity, List list) {
        activity.providerList = list;
    }

    /**
     * Used by the country spinner listener; it forwards to loadProviders, which expects the caller
     * to have already shown the loading overlay.
     */
    static void requestProviders(ConnectionFirstStepActivity activity, String countryId, String appId) {
        activity.loadProviders(countryId, appId);
    }

    static void handleCountryData(ConnectionFirstStepActivity activity, Aplicacion aplicacion) {
        activity.populateCountries(aplicacion);
    }

    /**
     * Sends providerId as a string to the country request; providerDataCallback hides the overlay
     * again on every outcome and, on a usable body, fills the spinner through populateCountries.
     */
    private void fetchProviderInfo() {
        showLoading(true);
        providerService.getAppCountries(String.valueOf(providerId)).enqueue(providerDataCallback);
    }

    /**
     * Does not touch the overlay itself; both callers in populateCountries call showLoading(true)
     * first and providerListCallback turns it off.
     */
    private void loadProviders(String countryId, String appId) {
        providerService.getProviders(countryId, appId).enqueue(providerListCallback);
    }

    /**
     * Binds the provider-mode views and sets their starting state. It relies on testButton and
     * backButton, which initViews binds before calling it, so it must not run before those
     * lookups.
     */
    @SuppressLint("StringFormatInvalid")
    private void initProviderViews() {
        countrySpinner = findViewById(R.id.spnCountry);
        providerButton = findViewById(R.id.btnProvider);
        providerImage = findViewById(R.id.image);
        otherProviderLayout = findViewById(R.id.llOtherProvider);
        sendLogButton = findViewById(R.id.btnSendLog);
        formButton = findViewById(R.id.btnForm);
        buttonsLayout = findViewById(R.id.llBotones);
        step2Layout = findViewById(R.id.llStep2);
        step3Layout = findViewById(R.id.llStep3);
        formButton.setOnClickListener(this::onFormClicked);
        providerButton.setOnClickListener(this::onProviderButtonClicked);
        otherProviderLayout.setOnClickListener(this::onOtherProviderClicked);
        findViewById(R.id.contenedor).setVisibility(View.GONE);
        // Step 1 offers the form; the test and back buttons show and hide with the steps (llBotones).
        formButton.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
        testButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        // The country request is only enqueued here; its callback runs later on the main thread,
        // so the enable flags set on the following lines are already in place when the spinner is
        // filled.
        fetchProviderInfo();
        // The provider and test buttons stay disabled until a country is chosen, or until
        // populateCountries finds only one country.
        providerButton.setEnabled(false);
        testButton.setEnabled(false);
        countrySpinner.setEnabled(true);
    }

    /**
     * The test button has four roles. In manual mode with the form hidden (after a successful
     * test) it moves on; in manual mode with the form shown it tests the address. In provider mode
     * with step 2 shown it advances to step 3; otherwise it tests the provider's address.
     */
    private void onConnectClicked(View view) {
        if (providerId == 0) {
            // onSuccess hides the manual form and shows the success panel but leaves the test
            // button visible, so the next tap reaches this branch and leaves the wizard.
            if (!manualConnLayout.isShown()) {
                Intent intent = new Intent(this, ConnectionSecondStepActivity.class);
                // The same extra key is used in connectToServer's success path.
                intent.putExtra("permisisionRequested", permissionRequested);
                if (providerId > 0) {
                    DealerPrefs.setProviderMode(true);
                    intent = new Intent(this, SplashActivity.class);
                }
                // The next screen starts a fresh task, so this wizard cannot be reached again with
                // Back.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
            String ip = ipField.getText().toString().replaceAll(" ", "");
            String port = portField.getText().toString().replaceAll(" ", "");
            saveCredentials(ip, port);
            Log.d(TAG, "Connecting to: " + ip + ":" + port);
            DebugLogger debugLogger = new DebugLogger();
            debugLogger.i("Connecting to : " + ip + ":" + port);
            if (ip.equals("") || port.equals("")) {
                Toast.makeText(this, R.string.check_fields, Toast.LENGTH_LONG).show();
                return;
            }
            if (!ip.contains("http")) {
                StringBuilder sb = new StringBuilder();
                sb.append(Constants.PROTOCOL);
                sb.append("://");
                sb.append(ip);
                ip = sb.toString();
            }
            // connectToServer joins the two parts as ip + ":" + port before testing.
            connectToServer(ip, port);
            return;
        }
        // On the country step the button only advances to the provider step. It then disables
        // itself until onActivityResult fills in a provider's address and enables it again.
        if (step2Layout.isShown()) {
            step2Layout.setVisibility(View.GONE);
            step3Layout.setVisibility(View.VISIBLE);
            testButton.setEnabled(false);
            testButton.setCardBackgroundColor(getColor(R.color.buttonDisabled));
            return;
        }
        // Provider mode repeats the manual path's steps: strip spaces, save, reject empty values,
        // add the scheme, then test.
        String providerIp = ipField.getText().toString().replaceAll(" ", "");
        String providerPort = portField.getText().toString().replaceAll(" ", "");
        saveCredentials(providerIp, providerPort);
        Log.d(TAG, "Connecting to: " + providerIp + ":" + providerPort);
        DebugLogger debugLogger = new DebugLogger();
        debugLogger.i("Connecting to : " + providerIp + ":" + providerPort);
        if (providerIp.equals("") || providerPort.equals("")) {
            Toast.makeText(this, R.string.check_fields, Toast.LENGTH_LONG).show();
            return;
        }
        if (!providerIp.contains("http")) {
            StringBuilder sb = new StringBuilder();
            sb.append(Constants.PROTOCOL);
            sb.append("://");
            sb.append(providerIp);
            providerIp = sb.toString();
        }
        connectToServer(providerIp, providerPort);
    }

    /**
     * The dialog below only informs the user, so its result is ignored.
     */
    private static void noOpCallback(Object result) {
        // No action needed
    }

    /**
     * Scanning needs both a network connection and camera permission; a scan result comes back to
     * onActivityResult under request code 1.
     */
    private void onQrClicked(View view) {
        if (NetworkUtils.isConnected(this)) {
            // The scanner opens only with camera permission granted. Otherwise a toast is shown
            // and the missing permissions are requested.
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(new Intent(this, QrScannerActivity.class), 1);
            } else {
                Toast.makeText(this, R.string.permission_denied_android, Toast.LENGTH_LONG).show();
                // Only the missing permissions are requested, and the user must tap the QR button
                // again after granting them.
                requestMissingPermissions(getMissingPermissions());
            }
        } else {
            new ConfirmDialog(this, this.getString(R.string.warning),
                    this.getString(R.string.check_internet_conection), false, this.getString(R.string.accept),
                    result -> noOpCallback(result)).show();
        }
    }

    /**
     * Back steps through the panels in reverse. In manual mode it goes from the error panel to the
     * form, or from the form to the connection-type choice. In provider mode it goes from step 2
     * or step 3 to step 1, or from step 3 to step 2 when a country must be chosen. With none of
     * these shown it does nothing.
     */
    private void onBackClicked(View view) {
        View viewToHide;
        if (providerId == 0) {
            if (!errorLayout.isShown()) {
                manualConnLayout.setVisibility(View.GONE);
                connTypeLayout.setVisibility(View.VISIBLE);
                // Clearing the fields also fires fieldWatcher, which greys out and disables the
                // test button.
                ipField.setText("");
                portField.setText("");
                backButton.setVisibility(View.GONE);
                qrButton.setVisibility(View.VISIBLE);
                manualButton.setVisibility(View.VISIBLE);
                testButton.setVisibility(View.GONE);
                return;
            }
            // The typed address is kept, so after a failed test the user can correct it and test
            // again.
            errorLayout.setVisibility(View.GONE);
            manualConnLayout.setVisibility(View.VISIBLE);
            testButton.setVisibility(View.VISIBLE);
            return;
        }
        // From the country step, the shared button bar is hidden here and step 2 itself is hidden
        // at the common tail below.
        if (step2Layout.isShown()) {
            buttonsLayout.setVisibility(View.GONE);
            viewToHide = step2Layout;
        } else {
            if (!step3Layout.isShown()) {
                return;
            }
            step3Layout.setVisibility(View.GONE);
            // With several countries, leaving step 3 returns to step 2 and re-enables the test
            // button, because a country is still selected there.
            if (needsCountry) {
                step2Layout.setVisibility(View.VISIBLE);
                testButton.setEnabled(true);
                testButton.setCardBackgroundColor(getColor(R.color.lockedColor));
                return;
            }
            // With a single country there is no step 2, so leaving step 3 goes straight back to
            // step 1 and hides the button bar instead.
            viewToHide = buttonsLayout;
        }
        viewToHide.setVisibility(View.GONE);
        step1Layout.setVisibility(View.VISIBLE);
    }

    /**
     * The first tap requests permissions and relabels the button as "next" with an arrow. The
     * second tap shows the connection-type choice. onCreate does the second part itself when
     * nothing is missing.
     */
    private void onStartClicked(View view) {
        if (!permissionRequested) {
            permissionRequested = true;
            nameText.setText(getString(R.string.next));
            arrowImage.setVisibility(View.VISIBLE);
            requestMissingPermissions(getMissingPermissions());
            return;
        }
        step1Scroll.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
        step1Layout.setVisibility(View.VISIBLE);
        connTypeLayout.setVisibility(View.VISIBLE);
        qrButton.setVisibility(View.VISIBLE);
        manualButton.setVisibility(View.VISIBLE);
    }

    private static void noOpAction(Object result) {
        // No action needed
    }

    /**
     * Opens the form only when online. It skips straight to the provider step when
     * populateCountries found a single country and cleared needsCountry.
     */
    private void onFormClicked(View view) {
        if (NetworkUtils.isConnected(this)) {
            step1Layout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
            (needsCountry ? step2Layout : step3Layout).setVisibility(View.VISIBLE);
        } else {
            new ConfirmDialog(this, this.getString(R.string.warning),
                    this.getString(R.string.check_internet_conection), false, this.getString(R.string.accept),
                    result -> noOpAction(result)).show();
        }
    }

    /**
     * The provider list travels to SelectProviderActivity as a Gson JSON string together with
     * providerId. The chosen provider returns under request code 2. A null or empty list gives an
     * error toast instead.
     */
    private void onProviderButtonClicked(View view) {
        List<Provider> list = this.providerList;
        if (list == null || list.isEmpty()) {
            Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, SelectProviderActivity.class);
        String json = new Gson().toJson(this.providerList);
        SelectProviderActivity.Companion companion = SelectProviderActivity.Companion;
        intent.putExtra(companion.getProvidersKey(), json);
        intent.putExtra(companion.getProviderIdKey(), providerId);
        startActivityForResult(intent, 2);
    }

    /**
     * The "other provider" link reopens the same picker after a provider has been chosen, so it
     * repeats the provider button's checks and extras.
     */
    private void onOtherProviderClicked(View view) {
        List<Provider> list = this.providerList;
        if (list == null || list.isEmpty()) {
            Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, SelectProviderActivity.class);
        String json = new Gson().toJson(this.providerList);
        SelectProviderActivity.Companion companion = SelectProviderActivity.Companion;
        intent.putExtra(companion.getProvidersKey(), json);
        intent.putExtra(companion.getProviderIdKey(), providerId);
        startActivityForResult(intent, 2);
    }

    /**
     * Swaps the connection-type choice for the manual form. The test button is shown but stays
     * disabled until fieldWatcher sees both fields filled.
     */
    private void onManualClicked(View view) {
        connTypeLayout.setVisibility(View.GONE);
        manualConnLayout.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        qrButton.setVisibility(View.GONE);
        manualButton.setVisibility(View.GONE);
        testButton.setVisibility(View.VISIBLE);
    }

    /**
     * fieldWatcher is attached only in manual mode; in provider mode the test button is enabled by
     * country and provider selection instead.
     */
    private void initManualViews() {
        ipField.addTextChangedListener(fieldWatcher);
        portField.addTextChangedListener(fieldWatcher);
        manualButton.setOnClickListener(this::onManualClicked);
    }

    /**
     * With exactly one country the spinner is hidden, providers load at once and needsCountry is
     * cleared. Otherwise the countries are sorted by name and a placeholder row goes first, so
     * spinner position 0 means that no country is chosen.
     */
    private void populateCountries(Aplicacion aplicacion) {
        List<AplicacionPais> aplicacionPaises = aplicacion.getAplicacionPaises();
        if (hasSingleEntry(aplicacionPaises)) {
            countrySpinner.setVisibility(View.GONE);
            providerButton.setEnabled(true);
            AplicacionPais aplicacionPais = aplicacionPaises.get(0);
            showLoading(true);
            loadProviders(String.valueOf(aplicacionPais.getIdPais()), String.valueOf(aplicacionPais.getIdApp()));
            needsCountry = false;
            return;
        }
        // Sorting happens before the placeholder is inserted, so the placeholder always stays at
        // index 0. For example, "Peru", "Chile", "Argentina" become Argentina, Chile, Peru at
        // positions 1 to 3.
        Collections.sort(aplicacionPaises, new Comparator<AplicacionPais>() {
            @Override
            public int compare(AplicacionPais o1, AplicacionPais o2) {
                String nombre = o1.getPais().getNombre();
                return nombre.compareTo(o2.getPais().getNombre());
            }
        });
        // The placeholder is inserted into the same list the listener indexes, so a spinner
        // position maps directly to aplicacionPaises.get(position); the list must allow insertion.
        aplicacionPaises.add(0, AplicacionPais.getFirstRow(getString(R.string.select_country)));
        ArrayAdapter<String> adapter = new CountrySpinnerAdapter(this, R.layout.spinner_item, aplicacionPaises);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                getTestButton(ConnectionFirstStepActivity.this).setEnabled(false);
                // A real country fetches its providers and enables the test button, so the next
                // tap moves from step 2 to step 3. The enabling happens while the provider request
                // is still running.
                if (position > 0) {
                    getProviderButton(ConnectionFirstStepActivity.this).setEnabled(true);
                    AplicacionPais selectedCountry = aplicacionPaises.get(position);
                    showLoading(true);
                    requestProviders(ConnectionFirstStepActivity.this,
                            String.valueOf(selectedCountry.getIdPais()),
                            String.valueOf(selectedCountry.getIdApp()));
                    getTestButton(ConnectionFirstStepActivity.this).setCardBackgroundColor(getColor(R.color.lockedColor));
                    getTestButton(ConnectionFirstStepActivity.this).setEnabled(true);
                    return;
                }
                // Back on the placeholder, everything country-specific is undone. The empty list
                // makes both provider buttons show an error toast, and the fields are cleared.
                getTestButton(ConnectionFirstStepActivity.this).setCardBackgroundColor(getColor(R.color.buttonDisabled));
                getTestButton(ConnectionFirstStepActivity.this).setEnabled(false);
                getProviderButton(ConnectionFirstStepActivity.this).setEnabled(false);
                setProviderList(ConnectionFirstStepActivity.this, Collections.emptyList());
                getIpField(ConnectionFirstStepActivity.this).setText("");
                getPortField(ConnectionFirstStepActivity.this).setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Not implemented
            }
        });
    }

    private void saveCredentials(String ip, String port) {
        ServerPrefs.setIp(ip);
        ServerPrefs.setPort(port);
    }

    /**
     * Only exactly one entry counts; an empty list falls through to the spinner path and shows
     * just the placeholder row.
     */
    private boolean hasSingleEntry(List<AplicacionPais> list) {
        return list.size() == 1;
    }

    /**
     * Binds the views shared by both modes, chooses the mode-specific setup, then wires the common
     * handlers. It runs from onCreate and again after a log export, which rebinds all of this.
     */
    protected void initViews() {
        ipField = findViewById(R.id.inputIp);
        portField = findViewById(R.id.inputPuerto);
        loadingView = findViewById(R.id.view_loading);
        testButton = findViewById(R.id.buttonTest);
        qrButton = findViewById(R.id.buttonReadQR);
        backButton = findViewById(R.id.btn_volver);
        step1Scroll = findViewById(R.id.svStep1);
        nameText = findViewById(R.id.tvNombre);
        arrowImage = findViewById(R.id.ivFlecha);
        startButton = findViewById(R.id.btn_comenzar);
        connTypeLayout = findViewById(R.id.ll_select_type_conn);
        manualButton = findViewById(R.id.btn_manual);
        stepsLayout = findViewById(R.id.llSteps);
        infoLayout = findViewById(R.id.llInfo);
        permissionInfoLayout = findViewById(R.id.ll_perm_info);
        manualInfoLayout = findViewById(R.id.ll_manual_info);
        connTypeInfoLayout = findViewById(R.id.ll_select_type_conn_info);
        step1Layout = findViewById(R.id.llStep1);
        sendLogButton = findViewById(R.id.btnSendLog);
        manualConnLayout = findViewById(R.id.ll_conn_manual);
        successLayout = findViewById(R.id.ll_conn_success);
        errorLayout = findViewById(R.id.ll_conn_error);
        // The test button starts disabled in both modes; fieldWatcher, country selection or a
        // picked provider enables it later.
        testButton.setEnabled(false);
        TextView textView = findViewById(R.id.tvAppVersion);
        textView.setText(getString(R.string.app_name) + " V24.09.20");
        // Mode selection needs providerId, so onCreate parses it before calling this method.
        if (providerId > 0) {
            initProviderViews();
        } else {
            initManualViews();
        }
        testButton.setOnClickListener(this::onConnectClicked);
        qrButton.setOnClickListener(this::onQrClicked);
        backButton.setOnClickListener(this::onBackClicked);
        startButton.setOnClickListener(this::onStartClicked);
    }

    /**
     * One overlay is shared by the country, provider, connection-test and log requests; whichever
     * response arrives first hides it.
     */
    public void showLoading(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Tests the address through ConnectionTester. A failure swaps the form for the error panel. A
     * success resets both API clients, stores the address in the server config, then shows the
     * success panel in manual mode or leaves the wizard otherwise.
     */
    public void connectToServer(final String ip, final String port) {
        showLoading(true);
        DisposableSingleObserver<String> observer = new DisposableSingleObserver<String>() {
            @Override
            public void onError(Throwable error) {
                // The test button is hidden with the form, so the only way on from the error panel
                // is back, which restores both.
                showLoading(false);
                getManualConnLayout(ConnectionFirstStepActivity.this).setVisibility(View.GONE);
                getTestButton(ConnectionFirstStepActivity.this).setVisibility(View.GONE);
                getErrorLayout(ConnectionFirstStepActivity.this).setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String result) {
                showLoading(false);
                ConnectionClient.reset();
                ApiClient.reset();
                RenvaTroApplication.getServerConfig().setIp(ip);
                RenvaTroApplication.getServerConfig().setPort(port);
                // In manual mode the user must confirm on the success panel. Back is hidden so the
                // tested address cannot be changed afterwards.
                if (providerId == 0) {
                    getManualConnLayout(ConnectionFirstStepActivity.this).setVisibility(View.GONE);
                    getSuccessLayout(ConnectionFirstStepActivity.this).setVisibility(View.VISIBLE);
                    getBackButton(ConnectionFirstStepActivity.this).setVisibility(View.GONE);
                    return;
                }
                Intent intent = new Intent(ConnectionFirstStepActivity.this, ConnectionSecondStepActivity.class);
                intent.putExtra("permisisionRequested", isPermissionRequested(ConnectionFirstStepActivity.this));
                // With a positive provider id the second-step intent is replaced by one for
                // SplashActivity after provider mode is stored, so the permission extra on the
                // first intent does not travel.
                if (providerId > 0) {
                    DealerPrefs.setProviderMode(true);
                    intent = new Intent(ConnectionFirstStepActivity.this, SplashActivity.class);
                }
                // Any copy of the target activity already on the back stack is reused and the
                // activities above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };
        ConnectionTester.test(ip + ":" + port, observer);
        // Added after the test has started; onDestroy disposes it together with any earlier
        // observers.
        requestManager.add(observer);
    }

    /**
     * Closes whichever info panel infoManual, infoPermisos or infoTipoConn opened and shows the
     * steps list again.
     */
    public void btnCerrarInfo(View view) {
        infoLayout.setVisibility(View.GONE);
        permissionInfoLayout.setVisibility(View.GONE);
        connTypeInfoLayout.setVisibility(View.GONE);
        manualInfoLayout.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The loading overlay stays on until LogExportTask.onPostExecute hides it, or until the alarms
     * fail to load. initViews is called again on both result and failure, which rebinds the views
     * and listeners and, in provider mode, starts another country fetch.
     */
    public void btnEnviarLog(View view) {
        showLoading(true);
        new AlarmLogRepository().loadAlarms(new ResultListener() {
            @Override
            public void onResult(Object result) {
                try {
                    // An AsyncTask can run only once, so every export builds a new LogExportTask
                    // around the loaded alarms. Running it on THREAD_POOL_EXECUTOR keeps it off
                    // the serial default executor.
                    setLogTask(ConnectionFirstStepActivity.this, new LogExportTask((List) result));
                    getLogTask(ConnectionFirstStepActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception unused) {
                }
                initViews();
            }

            @Override
            public void onFailure() {
                showLoading(false);
                initViews();
            }
        }, -1);
    }

    // Several taps on the logo reveal the send-log button.
    public void imgLogoAction(View view) {
        // tapCount starts at 4 and is decremented before the test, so taps leave 3, 2, 1, 0 and
        // the fourth tap reveals the button. Later taps go negative and never match again.
        if (--tapCount == 0) {
            sendLogButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each info handler hides the steps list and shows the shared info container with one panel;
     * btnCerrarInfo reverses this.
     */
    public void infoManual(View view) {
        stepsLayout.setVisibility(View.GONE);
        manualInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    public void infoPermisos(View view) {
        stepsLayout.setVisibility(View.GONE);
        permissionInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    public void infoTipoConn(View view) {
        stepsLayout.setVisibility(View.GONE);
        connTypeInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Request code 1 is the QR scanner and request code 2 is SelectProviderActivity. Other codes
     * and cancelled provider picks are ignored.
     */
    @Override
    @SuppressLint("StringFormatInvalid")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            // A cancelled scan does nothing and leaves the current step visible.
            if (resultCode == RESULT_OK) {
                // A usable scan needs both an IP and a port. The parsed protocol, contact data and
                // account and group ids go to the confirmation screen instead of being tested
                // here.
                QrContent qrData = QrContent.parse(intent.getStringExtra("code"));
                if (qrData.getIp().isEmpty() || qrData.getPort().isEmpty()) {
                    return;
                }
                Intent showDataIntent = new Intent(this, ConnectionFirstStepShowDataActivity.class);
                // As in connectToServer, the activities above the target are closed; the scanned
                // data is handed on and this screen finishes.
                showDataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                showDataIntent.putExtra("protocol", qrData.getProtocol());
                showDataIntent.putExtra("ip", qrData.getIp());
                showDataIntent.putExtra("port", qrData.getPort());
                showDataIntent.putExtra("name", qrData.getName());
                showDataIntent.putExtra("phone", qrData.getPhone());
                showDataIntent.putExtra("accountId", qrData.getAccountId());
                showDataIntent.putExtra("grupoId", qrData.getGroupId());
                // Marks this screen as the sender for the confirmation screen.
                showDataIntent.putExtra("from_activity", "act_first_step");
                // Both API clients are reset before leaving, as connectToServer does after a
                // successful test.
                ConnectionClient.reset();
                ApiClient.reset();
                startActivity(showDataIntent);
                finish();
                return;
            }
            return;
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String providerJson = intent.getStringExtra(SelectProviderActivity.Companion.getSelectedProviderKey());
            // Gson returns null for a null JSON string, so a missing extra skips the whole update.
            Provider provider = new Gson().fromJson(providerJson, Provider.class);
            if (provider != null) {
                // The image address is built from providerId and the chosen provider's id, with a
                // .jpeg suffix.
                String imageUrl = "https://media.example/providerImages/" + providerId + "/" + provider.getId() + ".jpeg";
                Log.d("ImageProviderAdapter", "Imagen: " + imageUrl);
                // The gray placeholder color shows while the image loads.
                RequestOptions options = new RequestOptions().centerCrop().transform(new RoundedCorners(25)).placeholder(new ColorDrawable(Color.GRAY));
                Glide.with(this).load(imageUrl).apply(options).into(providerImage);
                // In provider mode no TextWatcher is attached, so the test button is enabled
                // directly after the fields are filled.
                ipField.setText(provider.getIp());
                portField.setText(String.valueOf(provider.getPuerto()));
                testButton.setEnabled(true);
                testButton.setCardBackgroundColor(getColor(R.color.lockedColor));
                providerImage.setVisibility(View.VISIBLE);
                // Once a provider is shown, the provider button gives way to the "other provider"
                // link, which reopens the same picker.
                providerButton.setVisibility(View.GONE);
                otherProviderLayout.setVisibility(View.VISIBLE);
                DealerPrefs.setDealer(provider.getDealer());
            }
        }
    }

    /**
     * Back does not call super. It clears the server IP to null and the port to "0" in the
     * application config, then closes this screen.
     */
    @Override
    public void onBackPressed() {
        RenvaTroApplication.getServerConfig().setIp(null);
        RenvaTroApplication.getServerConfig().setPort("0");
        finish();
    }

    /**
     * Extras are read first, providerId is parsed from a string resource before initViews branches
     * on it, and setContentView comes before any view lookups. Integer.parseInt throws
     * NumberFormatException if the resource is not a whole number.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            backButtonState = extras.getString("back_button_pressed");
            hasExtras = true;
        }
        providerId = Integer.parseInt(getString(R.string.id_provider));
        providerService = ApiClient.getProviderService();
        setContentView(R.layout.connection_first_step_activity);
        PrefsManager.init(this);
        Log.d(TAG, "onCreate");
        setupBaseActivity();
        initViews();
        // When every permission is already granted, the intro is skipped and the connection-type
        // choice appears at once, as on the second tap in onStartClicked.
        if (getMissingPermissions().size() == 0) {
            step1Scroll.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            permissionRequested = true;
            step1Layout.setVisibility(View.VISIBLE);
            connTypeLayout.setVisibility(View.VISIBLE);
            qrButton.setVisibility(View.VISIBLE);
            manualButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestManager.dispose();
    }

    /**
     * Runs after onCreate and on every return to the screen. With extras the fields are cleared
     * each time; otherwise the saved IP and port are restored where they are non-empty. In manual
     * mode, setting the text also updates the test button through fieldWatcher.
     */
    @Override
    protected void onStart() {
        super.onStart();
        String savedIp = ServerPrefs.getIp();
        String savedPort = ServerPrefs.getPort();
        if (hasExtras) {
            ipField.setText("");
            // Clearing savedPort lets the shared setText at the end empty the port field as well.
            savedPort = "";
        } else {
            if (!savedIp.isEmpty()) {
                ipField.setText(savedIp);
            }
            if (savedPort.isEmpty()) {
                return;
            }
        }
        portField.setText(savedPort);
    }

    /**
     * Saves the fields in the same stripped form onConnectClicked uses, so onStart can restore
     * them. In extras mode the values cleared by onStart are what get saved the next time.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveCredentials(ipField.getText().toString().replaceAll(" ", ""),
                portField.getText().toString().replaceAll(" ", ""));
    }

    /**
     * An inner class, so it can use the activity's cache directory, window manager, package
     * manager and showLoading. doInBackground writes the file and returns null on any exception.
     * onPostExecute hides the overlay and shares the file only when it is non-null.
     */
    class LogExportTask extends AsyncTask<Void, Void, File> {
        List<AlarmLogEntry> alarms;

        @Override
        protected File doInBackground(Void... params) {
            try {
                Date time = Calendar.getInstance().getTime();
                // Locale.US keeps the digits ASCII; the pattern gives day, month and a four-digit
                // year with no separators, such as "0503" followed by the year.
                DateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);
                String format;
                try {
                    format = simpleDateFormat.format(time);
                } catch (Exception e) {
                    e.printStackTrace();
                    format = "";
                }
                // The file name is "SP-Logs-Android-" + phone + "_" + date + ".txt"; a null phone
                // becomes an empty segment.
                String phone = RenvaTroApplication.getServerConfig().getPhone() != null ? RenvaTroApplication.getServerConfig().getPhone() : "";
                File file = new File(getCacheDir(), "SP-Logs-Android-" + phone + "_" + format + ".txt");
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // A null or empty description is written as "NO DATA", and the same rule holds on
                // the next line.
                String fireDescription = (RenvaTroApplication.getReaderConfig().getFireAlarmDescription() == null || RenvaTroApplication.getReaderConfig().getFireAlarmDescription().equals("")) ? "NO DATA" : RenvaTroApplication.getReaderConfig().getFireAlarmDescription();
                String assistanceDescription = (RenvaTroApplication.getReaderConfig().getAssistanceAlarmDescription() == null || RenvaTroApplication.getReaderConfig().getAssistanceAlarmDescription().equals("")) ? "NO DATA" : RenvaTroApplication.getReaderConfig().getAssistanceAlarmDescription();
                // IP, port, name, phone and IMEI are joined with "|" and passed through
                // EncodingUtils.encode; a null value is concatenated as the text "null".
                String additional = EncodingUtils.encode((RenvaTroApplication.getServerConfig().getIp() + "|" + RenvaTroApplication.getServerConfig().getPort() + "|" + RenvaTroApplication.getServerConfig().getName() + "|" + RenvaTroApplication.getServerConfig().getPhone() + "|" + ImeiUtils.getImei(ConnectionFirstStepActivity.this)).getBytes());
                fileOutputStream.write("Login Data\r".getBytes());
                // Tracking state 0, 1 and 2 map to NOT AVAILABLE, DISABLED and ENABLED; any other
                // value leaves the label empty.
                String trackingEnabled = TrackingSettings.getState() == 0 ? "NOT AVAILABLE"
                        : TrackingSettings.getState() == 1 ? "DISABLED" : TrackingSettings.getState() == 2 ? "ENABLED" : "";
                // Every line of the file ends with "\r" only, and a blank line separates the
                // sections.
                fileOutputStream.write(("IP Login: " + RenvaTroApplication.getServerConfig().getIp() + "\rPort Login: " + RenvaTroApplication.getServerConfig().getPort() + "\rName: " + RenvaTroApplication.getServerConfig().getName() + "\rPhone Number: " + RenvaTroApplication.getServerConfig().getPhone() + "\rIpReader Email: " + RenvaTroApplication.getReaderConfig().getIpReaderEmail() + "\rAlarm Call Number: " + RenvaTroApplication.getReaderConfig().getAlarmCallNumber() + "\rSos Alarm Code: " + RenvaTroApplication.getReaderConfig().getSosAlarmCode() + "\rSos Cancel Alarm Code: " + RenvaTroApplication.getReaderConfig().getSosCancelAlarmCode() + "\rAssistance Alarm Code: " + RenvaTroApplication.getReaderConfig().getAssistanceAlarmCode() + "\rAssistance Cancel Alarm Code: " + RenvaTroApplication.getReaderConfig().getAssistanceCancelAlarmCode() + "\rFire Alarm Code: " + RenvaTroApplication.getReaderConfig().getFireAlarmCode() + "\rFire Cancel Alarm Code: " + RenvaTroApplication.getReaderConfig().getFireCancelAlarmCode() + "\rTest Alarm Code: " + RenvaTroApplication.getReaderConfig().getTestAlarmCode() + "\rFire Alarm Descripcion: " + fireDescription + "\rAssistance Alarm Descripcion: " + assistanceDescription + "\rDelayed ON MY WAY timer start: " + RenvaTroApplication.getReaderConfig().getDelayedTimerStart() + "\rDelayed ON MY WAY timer cancel: " + RenvaTroApplication.getReaderConfig().getDelayedTimerCancel() + "\rDelayed ON MY WAY fire now: " + RenvaTroApplication.getReaderConfig().getDelayedFireNow() + "\rDelayed ON MY WAY set min: " + RenvaTroApplication.getReaderConfig().getDelayedSetMin() + "\r\rTRACKER INFO: \r" + "Tracking Enabled: " + trackingEnabled + "\rTracking Distance: " + TrackingSettings.getDistance() + "m\r" + "Tracking Time: " + TrackingSettings.getTrackingInterval() + "'\r" + "\rPush Token: " + RenvaTroApplication.getConfigStore().getPushToken() + "\r\rAdditional: " + additional + "\r\r").getBytes());
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Width and height come from the default display's legacy getters, and the DPI
                // comes from the metrics filled just above.
                fileOutputStream.write(("Device Model: " + Build.MODEL + "\rSystem version: " + System.getProperty("os.version") + "\rScreen resolution: " + getWindowManager().getDefaultDisplay().getWidth() + ", " + getWindowManager().getDefaultDisplay().getHeight() + "(" + displayMetrics.densityDpi + "dpi)\r\r").getBytes());
                PackageManager packageManager = getPackageManager();
                String packageName = getPackageName();
                int i = 0;
                fileOutputStream.write(("Application Version: " + packageManager.getPackageInfo(packageName, 0).versionName + "\r\r").getBytes());
                fileOutputStream.write("Alarms Data\r".getBytes());
                // Each alarm becomes one line of day, hour, action or name, code, ack flag and
                // JSON. An empty action falls back to the alarm's name; for example, action ""
                // with name "SOS" writes "SOS".
                while (i < this.alarms.size()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(this.alarms.get(i).getDay());
                    sb.append(" ");
                    sb.append(this.alarms.get(i).getHour());
                    sb.append(" ");
                    sb.append(this.alarms.get(i).getAction().equals("") ? this.alarms.get(i).getName() : this.alarms.get(i).getAction());
                    sb.append(" ");
                    sb.append(this.alarms.get(i).getCode());
                    sb.append(" ");
                    sb.append(this.alarms.get(i).getAck());
                    sb.append(" ");
                    sb.append(this.alarms.get(i).getJson());
                    sb.append("\r");
                    fileOutputStream.write(sb.toString().getBytes());
                    i++;
                }
                fileOutputStream.close();
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the main thread after the export. The file is shared through FileProvider, whose
         * authority must match the one the app declares, as a text/plain attachment addressed to
         * the reader's e-mail.
         */
        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            showLoading(false);
            if (file != null) {
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.smartpanics.android.MakroAPP2.provider", file);
                Intent intent = new Intent("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{RenvaTroApplication.getReaderConfig().getIpReaderEmail()});
                intent.putExtra("android.intent.extra.SUBJECT", "Log SmartPanics");
                intent.putExtra("android.intent.extra.TEXT", "");
                intent.putExtra("android.intent.extra.STREAM", uri);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "SmartPanics Logs"));
            }
        }

        public LogExportTask(List<AlarmLogEntry> list) {
            alarms = list;
        }
    }

    /**
     * Zero selects manual mode and a positive value selects provider mode. onCreate overwrites it
     * from the id_provider resource.
     */
    int providerId = 0;
    /**
     * Always hides the overlay. A successful response replaces providerList with its body, which
     * may be null. A null or empty list, or an HTTP error, clears the address fields and shows an
     * error toast. A network failure leaves the previous list in place.
     */
    Callback<List<Provider>> providerListCallback = new Callback<List<Provider>>() {
        @Override
        public void onResponse(Call<List<Provider>> call, Response<List<Provider>> response) {
            showLoading(false);
            if (response.isSuccessful()) {
                setProviderList(ConnectionFirstStepActivity.this, response.body());
                if (getProviderList(ConnectionFirstStepActivity.this) != null
                        && !getProviderList(ConnectionFirstStepActivity.this).isEmpty()) {
                    getProviderList(ConnectionFirstStepActivity.this).size();
                } else {
                    getIpField(ConnectionFirstStepActivity.this).setText("");
                    getPortField(ConnectionFirstStepActivity.this).setText("");
                    Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                getIpField(ConnectionFirstStepActivity.this).setText("");
                getPortField(ConnectionFirstStepActivity.this).setText("");
            }
        }

        @Override
        public void onFailure(Call<List<Provider>> call, Throwable error) {
            showLoading(false);
        }
    };
    /**
     * Null until the first provider response arrives; both provider buttons treat null and empty
     * alike.
     */
    private List<Provider> providerList = null;
    private final Provider selectedProvider = null;
    /**
     * Always hides the overlay. A successful response with a body fills the countries; a null body
     * does nothing more; an HTTP error or a network failure shows the error toast.
     */
    Callback<Aplicacion> providerDataCallback = new Callback<Aplicacion>() {
        @Override
        public void onResponse(Call<Aplicacion> call, Response<Aplicacion> response) {
            showLoading(false);
            if (response.isSuccessful()) {
                Aplicacion body = response.body();
                if (body != null) {
                    handleCountryData(ConnectionFirstStepActivity.this, body);
                }
            } else {
                Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Call<Aplicacion> call, Throwable error) {
            Toast.makeText(ConnectionFirstStepActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
            showLoading(false);
        }
    };
    private Spinner countrySpinner;
    private CardView providerButton;
    private ImageView providerImage;
    private LinearLayout otherProviderLayout;
    private ProviderService providerService;
    private CardView formButton;
    private LinearLayout buttonsLayout, step2Layout, step3Layout;
    private AppCompatButton sendLogButton;
    /**
     * The number of logo taps still needed to reveal sendLogButton; see imgLogoAction.
     */
    private int tapCount = 4;
    /**
     * Cleared only when the app has exactly one country; onFormClicked and onBackClicked then skip
     * the country step.
     */
    private boolean needsCountry = true;
    /**
     * Set by the first start tap, or in onCreate when nothing is missing. It is passed on as an
     * intent extra to the second step.
     */
    private boolean permissionRequested = false;
    /**
     * Holds the most recent export task; btnEnviarLog replaces it on every request.
     */
    private LogExportTask logTask;
    /**
     * Enables the test button only when both fields hold text. The check does not strip spaces, so
     * a lone " " enables it, and onConnectClicked then rejects the value after stripping.
     */
    private final TextWatcher fieldWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (getIpField(ConnectionFirstStepActivity.this).getText().toString().isEmpty()
                    || getPortField(ConnectionFirstStepActivity.this).getText().toString().isEmpty()) {
                getTestButton(ConnectionFirstStepActivity.this).setCardBackgroundColor(getColor(R.color.buttonDisabled));
                getTestButton(ConnectionFirstStepActivity.this).setEnabled(false);
            } else {
                getTestButton(ConnectionFirstStepActivity.this).setCardBackgroundColor(getColor(R.color.lockedColor));
                getTestButton(ConnectionFirstStepActivity.this).setEnabled(true);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            // Not implemented
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Not implemented
        }
    };

}
