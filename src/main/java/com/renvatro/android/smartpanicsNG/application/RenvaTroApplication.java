/*
 * Serves as the application object that loads the app's stored configuration and drives its
 * background work. On creation it initialises the preference stores and fills the static holders
 * configStore, readerConfig and serverConfig from the local SQLite tables and from AppState. It
 * then starts or stops the power-button and tracking services to match. A login, from stored
 * credentials or after the server address changes, passes the returned Session to
 * setLoginResponse, which writes it back to the database, preferences and AppState and starts the
 * account, group, image and sync follow-ups. Heartbeat and pending-event delivery run through
 * AlarmManager, and alarms posted on the greenrobot bus are held until the app is in the
 * foreground; getInstance, getConfigStore and getServerConfig return null until onCreate has run.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.domain.Alarm;
import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.renvatro.android.smartpanicsNG.domain.DelayedEvent;
import com.renvatro.android.smartpanicsNG.domain.Destination;
import com.renvatro.android.smartpanicsNG.domain.ImageDownload;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.domain.TimerAlarm;
import com.renvatro.android.smartpanicsNG.domain.UserData;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.GarnetButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.KbeaconButtonService;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.receiver.LocationProviderIntentReceiver;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;
import com.renvatro.android.smartpanicsNG.service.impl.BatteryService;
import com.renvatro.android.smartpanicsNG.service.impl.HeartBeatService;
import com.renvatro.android.smartpanicsNG.service.impl.OnMyWayService;
import com.renvatro.android.smartpanicsNG.service.impl.SendPendingEventService;
import com.renvatro.android.smartpanicsNG.service.impl.TrackingNewService;
import com.renvatro.android.smartpanicsNG.service.workers.WorkerTrackingLocation;
import com.renvatro.android.smartpanicsNG.utils.ForegroundBackgroundListener;
import com.renvatro.android.smartpanicsNG.widget.WidgetProvider;

import entities.DeviceInfo;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

import alarm.AlarmPreferences;
import alarm.AlarmState;
import api.ApiClient;
import api.GroupApi;
import bluetooth.ScanAction;
import common.AlarmType;
import common.AlertIconsTask;
import common.Constants;
import common.EventBus;
import common.ImageDownloadListener;
import common.ImageDownloadTask;
import common.QueryBuilder;
import common.UrlUtils;
import config.ConfigPreferences;
import database.DatabaseHelper;
import dispatch.MainThreadDispatcher;
import events.AccountDataEvent;
import executor.JobExecutor;
import geofence.Geofence;
import geofence.GeofenceConfig;
import helpers.AppInitializer;
import helpers.AppResetter;
import language.LanguagePreferences;
import language.LanguageStore;
import launch.LaunchPreferences;
import launch.LaunchState;
import location.LocationTracker;
import logging.DebugLogger;
import login.LoginCredentials;
import login.LoginPreferences;
import login.LoginStore;
import map.MapConfig;
import media.MediaPreferences;
import model.AlertItem;
import model.Session;
import notifications.NotificationPreferences;
import observer.DefaultObserver;
import queue.IdGenerator;
import requests.LoginRequest;
import requests.ServiceClient;
import requests.ServiceRequest;
import response.AccountGroup;
import response.AccountInfo;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import sms.SmsPreferences;
import sms.SmsSettings;
import startup.StartupInitializer;
import state.AppState;
import state.AppStatePreferences;
import sync.ConfigTask;
import sync.GeofenceTask;
import sync.MessagesTask;
import thread.UiThread;
import tracking.TrackingPreferences;
import tracking.TrackingSettings;
import update.UpdateChecker;
import update.UpdateListener;
import utils.ReceiverRegistrar;
import usecase.GetAccountGroupUseCase;
import usecase.GetAccountUseCase;

/**
 * Acts as the process-wide Application, as the update-status listener handed to UpdateChecker, and
 * as the WorkManager configuration provider, so WorkManager builds its workers through the factory
 * created in onCreate. Many collaborators reach it through the static getInstance rather than
 * through a Context, which ties them to the single instance assigned in onCreate.
 */
public class RenvaTroApplication extends BaseApplication implements
        UpdateListener, Configuration.Provider {

    /**
     * Assigned in onCreate only after the update check and AppInitializer have run. getInstance,
     * checkGeofencePermission and requestBackgroundLocation all rely on it, so calling them before
     * onCreate reaches that line finds it null.
     */
    private static RenvaTroApplication instance;
    /**
     * Holds contacts, the PIN flag, timers, the packet id and dealer geofences in memory. It is
     * created in onCreate and filled by loadAllData, and most database writes in this class update
     * it together with the table so that both stay in step.
     */
    private static ConfigStore configStore;
    /**
     * Gets one instance at class load and a fresh one in onCreate, so a reference captured before
     * onCreate points at an object that later methods no longer update. It gathers both the
     * reader-table columns and the values parsed from a login Session.
     */
    private static ReaderConfig readerConfig = new ReaderConfig();
    /**
     * Server address, port, name and phone used for login. It is null until onCreate, is loaded
     * from the server table by loadAllData, and is changed by setServerUrl, saveServerConfig and
     * clearServerConfig.
     */
    private static ServerConfig serverConfig;
    /**
     * Session from the last login in this process; getLoginData falls back to the copy persisted
     * in AppState while this is still null, such as after a process restart.
     */
    private static Session loginData;
    /**
     * Both set in onCreate; sensor is the default accelerometer and is null on a device without
     * one, because getDefaultSensor returns null when no sensor of that type exists.
     */
    public static SensorManager sensorManager;
    public static Sensor sensor;
    /**
     * Custom bus whose listener onCreate sets to triggerAlarmIfNeeded; it is separate from the
     * greenrobot EventBus that carries Session, Alarm and AccountDataEvent posts.
     */
    public static EventBus eventBus;
    /**
     * Final and FALSE, so loadAllData always reloads the server table into serverConfig.
     */
    public static final Boolean serverSyncDisabled = Boolean.FALSE;
    public static String defaultValue = "";
    /**
     * Count at which triggerAlarmIfNeeded starts an SOS alarm: with the value 4, counts of 1 to 3
     * do nothing, and a count of 4 or more starts one.
     */
    public static int alarmThreshold = 4;
    public static String userId;

    /**
     * Added to the process lifecycle in onCreate. showPendingAlarm and checkAlarm ask it whether
     * the app is in the foreground before opening the alarm map, and startTracking records its
     * state in crash reports.
     */
    ForegroundBackgroundListener listener = new ForegroundBackgroundListener();
    /**
     * Null when no Firebase app is configured at startup, which is why startTracking checks it
     * before setting a custom key.
     */
    FirebaseCrashlytics crashlogger;
    /**
     * Shared between the worker factory and stopBackgroundService, which stops it directly when
     * tracking ran through the worker rather than through the service.
     */
    LocationTracker trackingService;
    HiltWorkerFactory workerFactory;

    /**
     * Alarm received by checkAlarm and held until showPendingAlarm can open the map screen; it is
     * set back to null once shown.
     */
    private Alarm pendingAlarm;
    /**
     * Weak so a registered screen can still be collected; getListener reads through it, so
     * setListener must have been called first, and the result may be null once the screen is gone.
     */
    private WeakReference<ActivityListener> mListener;
    private Language language;
    private BitmapDrawable logoDrawable;
    private Bitmap bitmap;
    private BitmapDrawable backgroundDrawable;
    private BitmapDrawable thumbnailDrawable;
    private String redirectUrl;
    /**
     * Weak so the application object does not keep an activity alive after it finishes.
     */
    private WeakReference<HomeActivity> homeActivityRef;
    private Context appContext;
    private IdGenerator idGenerator;
    /**
     * Created with the application and never replaced, so every getEventQueue caller shares one
     * queue for the life of the process.
     */
    private final EventQueue eventQueue = new EventQueue();
    /**
     * Both set by scheduleTrackingWorker the first time it enqueues work, and kept afterwards.
     */
    private OneTimeWorkRequest trackingWorkRequest;
    private WorkManager workManager;
    private AppLifecycleCallbacks lifecycleCallbacks;
    /**
     * Registered in registerCancelReceiver and unregistered in onTerminate; its only effect is
     * clearing alarmPending.
     */
    private BroadcastReceiver cancelAlarmBroadcastReceiver;
    private UserData userData = null;
    /**
     * Starts true and is set true again by every image-clearing method; readable through
     * isAppActive.
     */
    private boolean appActive = true;
    /**
     * Long.MIN_VALUE marks that nothing has been sent yet. resetLastSent and clearApplicationData
     * restore it, and it lives only in memory, so a process restart resets it as well.
     */
    private long lastSentTime = Long.MIN_VALUE;
    /**
     * In-memory record of whether TrackingNewService was started by this class. It is not checked
     * against the system and starts false in each new process, yet it decides whether start and
     * stop requests go out as service starts or as broadcasts.
     */
    private boolean backgroundServiceRunning = false;
    private boolean batteryServiceRunning = false;
    /**
     * Lets checkLocationPermission ask for location at most once; requestBackgroundLocation sets
     * it again so the next foregrounding may ask once more.
     */
    private boolean locationRequestPending = true;
    /**
     * Guards scheduleTrackingWorker so only one tracking work request is enqueued until
     * stopBackgroundService clears it.
     */
    private boolean workerScheduled = false;
    boolean enabled = true;
    private boolean panicEnabled = false;
    private boolean bluetoothEnabled = false;
    /**
     * True from checkAlarm until the alarm is shown, the cancel broadcast arrives, or
     * setAlarmInProgress(false) is called; isAlarmInProgress reports it.
     */
    private boolean alarmPending = false;
    private boolean pendingFlag = false;
    /**
     * While true, startServiceOfClass ignores START_SCAN requests for the two Bluetooth button
     * services so that a scan already running is not restarted.
     */
    private boolean bluetoothButtonActive = false;


    @Override
    public void onUpdateStatus(UpdateChecker.Status status) {
        // Only the LATEST status is acted on, and only by logging; every other status falls
        // through silently.
        switch (status) {
            case LATEST:
                Log.d("@-RenvaTroApp", "latest version");
                break;
            default:
                break;
        }
    }

    public void setServerUrl(String newServerUrl) {

        String address = "default";
        String portPart = "default";

        // Read before parsing. When the stored IP is null the check further down fails and the
        // method changes nothing, so a first address cannot be set through this path.
        String serverUrl = serverConfig.getIp();
        String port = serverConfig.getPort();
        String finalUrl = null;
        String newPort = "80";

        // Split the entered address into base URL and port
        if (newServerUrl.contains("http") || newServerUrl.contains("https")) {


            // Reached for any input that contains "http", even when it is not a scheme prefix.
            // Such input usually splits into two parts whose first piece is neither "http" nor
            // "https", so finalUrl becomes null and nothing is saved; "myhttphost:80" ends that
            // way.
            address = newServerUrl;
            String[] result = address.split(":");
            // Rejoins only the first two pieces, so anything after a third colon is dropped.
            finalUrl = result[0] + ":" + result[1];

            // A third piece means an explicit port. Spaces are removed, and a blank result keeps
            // the default "80" whatever the scheme.
            if (result.length > 2) {
                portPart = result[2].replaceAll(" ", "");
                if (!portPart.isEmpty()) {
                    newPort = portPart;
                }
            } else {

                if (result[0].equals("https")) {
                    newPort = "443";
                } else if (result[0].equals("http")) {
                    newPort = "80";
                } else {
                    finalUrl = null;
                }
            }

        } else {

            if (newServerUrl.contains(":")) {

                address = newServerUrl;
                String[] result = address.split(":");
                finalUrl = "http://" + result[0];
                newPort = result[1].replaceAll(" ", "");

            } else {

                finalUrl = "http://" + newServerUrl;
            }
        }

        // Nothing happens when any of the three values is null, or when both the base URL and the
        // port already match, so entering the current address again triggers no login.
        if (finalUrl != null && newPort != null && serverUrl != null)

            if (!serverUrl.equals(finalUrl) || !port.equals(newPort)) {
                Log.d("@-RenvaTroApp", "Cambiando a: " + finalUrl + ":" + newPort);
                // serverConfig and LoginStore both receive the new address before the API clients
                // are reset, so clients rebuilt afterwards use it.
                serverConfig.setPort(newPort);
                serverConfig.setIp(finalUrl);
                LoginStore.setServerUrl(finalUrl);
                LoginStore.setServerPort(newPort);
                ApiClient.reset();
                GroupApi.reset();

                if (getServerConfig().getIp() != null) {
                    Log.d("@-RenvaTroApp", "Login to: " + getServerConfig().getIp() + ":" + getServerConfig().getPort());
                    // Observer for the new login. Its success branch does the same follow-up work
                    // as login(Runnable), but it does not post the Session on the greenrobot bus.
                    DefaultObserver<Session> callback = new DefaultObserver<Session>() {
                        @Override
                        public void onError(Throwable t) {

                            // On failure the heartbeat is rescheduled with no delay.
                            // scheduleHeartBeat turns that into an immediate alarm only if no
                            // later attempt is already stored.
                            new DebugLogger().logInfo("Unable to connect to the server, contact your provider.");
                            getInstance().scheduleHeartBeat(0);
                        }

                        @Override
                        public void onNext(Session response) {


                            // A Session without an account means the server did not accept this
                            // device. Local data is reset and wiped before the user is told, and
                            // the NAK broadcast is sent from the dialog button or, if the dialog
                            // cannot be shown, at once.
                            if (response.getAccount() == null) {
                                new DebugLogger().logInfo(getResources().getString(R.string.no_account));
                                Toast.makeText(instance, getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                                new AppResetter(getApplicationContext()).reset();
                                getInstance().clearApplicationData();


                                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                                builder.setMessage(R.string.nak_message);
                                builder.setCancelable(false)
                                        .setPositiveButton(R.string.accept,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        sendBroadcast(new Intent("com.smartpanics.android.MakroAPP2.NAK_BROADCAST"));

                                                    }
                                                });
                                AlertDialog alert;
                                // Showing a dialog from the application context can throw. The
                                // exception is caught so the wipe above still stands, and the NAK
                                // broadcast is then sent without the dialog.
                                try {
                                    alert = builder.create();
                                    alert.setCanceledOnTouchOutside(false);
                                    alert.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    sendBroadcast(new Intent("com.smartpanics.android.MakroAPP2.NAK_BROADCAST"));
                                }
                            } else {

                                // setLoginResponse must come first because the group lookup, image
                                // downloads and tracking update all read the readerConfig values
                                // it fills in.
                                setLoginResponse(response, false);
                                refreshGroupInfo();
                                downloadImages(null);
                                updateTrackingState();
                                new ConfigTask().execute(null);
                                new MessagesTask().execute(null);
                                new GeofenceTask().execute(null);

                                // The heartbeat is scheduled and a NOTIFICATION_FILTER broadcast
                                // with showBadge false is sent only after the configuration is
                                // stored.
                                scheduleHeartBeat(0);
                                Intent intent = new Intent("NOTIFICATION_FILTER");
                                intent.putExtra("showBadge", false);
                                sendBroadcast(intent);

                                new DebugLogger().logInfo("Login success from App");
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    };

                    // Credentials are the name and phone held in serverConfig, which loadAllData
                    // reads from the server table, not from LoginStore.
                    LoginRequest request = new LoginRequest(JobExecutor.getInstance(), UiThread.getInstance());
                    request.setParams(new LoginCredentials(serverConfig.getName(), serverConfig.getPhone()));
                    request.execute(callback);
                }

            }

    }

    public void login() {
        // Logs in without a completion callback.
        login(null);
    }

    /** As login(), then runs whenAnswered (if any) on the main thread once the server has answered or failed. */
    public void login(Runnable whenAnswered) {
        // Preferences are initialised before LoginStore is read. When no server URL is stored, no
        // request is sent and whenAnswered is never run.
        LoginPreferences.init(this);
        if (!LoginStore.getServerUrl().isEmpty()) {
            DefaultObserver<Session> callback = new DefaultObserver<Session>() {
                @Override
                public void onError(Throwable t) {
                    new DebugLogger().logInfo("Unable to connect to the server, contact your provider.");
                    getInstance().scheduleHeartBeat(0);
                    if (whenAnswered != null) whenAnswered.run();
                }

                @Override
                public void onNext(Session response) {
                    if (response.getAccount() == null) {
                        new DebugLogger().logInfo(getResources().getString(R.string.no_account));
                        Toast.makeText(instance, getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                        new AppResetter(getApplicationContext()).reset();
                        getInstance().clearApplicationData();
                        AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                        builder.setMessage(R.string.nak_message);
                        builder.setCancelable(false)
                                .setPositiveButton(R.string.accept,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                sendBroadcast(new Intent("com.smartpanics.android.MakroAPP2.NAK_BROADCAST"));
                                            }
                                        });
                        AlertDialog alert;
                        try {
                            alert = builder.create();
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendBroadcast(new Intent("com.smartpanics.android.MakroAPP2.NAK_BROADCAST"));
                        }
                    } else {
                        // The Session is posted on the greenrobot bus before setLoginResponse, so
                        // subscribers receive it while readerConfig still holds the previous
                        // configuration.
                        org.greenrobot.eventbus.EventBus.getDefault().post(response);
                        setLoginResponse(response, false);
                        downloadImages(null);
                        updateTrackingState();
                        new ConfigTask().execute(null);
                        new MessagesTask().execute(null);
                        new GeofenceTask().execute(null);
                        scheduleHeartBeat(0);
                        Intent intent = new Intent("NOTIFICATION_FILTER");
                        intent.putExtra("showBadge", false);
                        sendBroadcast(intent);
                        // Here the group lookup runs last, after the heartbeat and the broadcast,
                        // whereas setServerUrl runs it right after setLoginResponse; in both cases
                        // it follows the stored configuration.
                        refreshGroupInfo();
                        new DebugLogger().logInfo("Login success from App");
                    }
                    // Runs after either branch, including after the account wipe; for failures
                    // onError runs it instead.
                    if (whenAnswered != null) whenAnswered.run();
                }

                @Override
                public void onComplete() {

                }
            };
            // Unlike setServerUrl, this path takes the credentials from LoginStore.
            LoginRequest request = new LoginRequest(JobExecutor.getInstance(), UiThread.getInstance());
            request.setParams(new LoginCredentials(LoginStore.getName(), LoginStore.getPhone()));
            request.execute(callback);
        }
    }

    /**
     * Looks up this device in the account group and stores its phone key.
     */
    private void refreshGroupInfo() {
        // Sends a filter of GrupoId and CuentaId, concatenated unquoted into a JSON array,
        // together with the current time in milliseconds, then scans the returned rows for this
        // device. Failures and unsuccessful responses are ignored, so the stored key keeps its
        // previous value.
        GroupApi.getService()
                .getGroupInfo("[{\"property\":\"GrupoId\",\"value\":" + getReaderConfig().getGrupoId()
                        + "},{\"property\":\"CuentaId\",\"value\":" + getReaderConfig().getAccountId() + "}]",
                        new Date().getTime())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            Log.i("GetGroupInfo", "response: " + response.body().toString());
                            JsonArray rows = response.body().getAsJsonArray("rows");
                            for (int i = 0; i < rows.size(); i++) {
                                JsonObject row = rows.get(i).getAsJsonObject();
                                // Rows without an Imei are skipped. When several rows match the
                                // device IMEI, the last one's tel_idKey is the value left in
                                // AppState.
                                if (row.has("Imei") && row.get("Imei").getAsString()
                                        .contentEquals(getConfigStore().getImei())) {
                                    AppState.setTelIdKey(row.get("tel_idKey").getAsString());
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }
                });
    }

    public float getScreenDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Uses the same action that registerCancelReceiver listens for, so besides reaching other
     * receivers it also clears alarmPending in this process.
     */
    public void sendCancelBroadcast() {
        sendBroadcast(new Intent("com.smartpanics.android.MakroAPP2.service.impl.CancelAlarmBackgroundService"));
    }


    public void runStartupTask() {
        // Icon download runs only when the alert-icons flag is exactly 1 and an alert list is
        // present; any other flag value skips it.
        if (readerConfig.getAlertIconsDownload() == 1
                && getReaderConfig().getAlerts() != null) {
            new AlertIconsTask().execute(new Void[0]);
        }


    }

    public long getAwccUserId() {
        // Returns 0 when saveUserId has never stored a value.
        SharedPreferences preference = getSharedPreferences("AWCC", Context.MODE_PRIVATE);
        return preference.getLong("AWCC_USER_ID", 0L);
    }

    /**
     * Called once from onCreate. The receiver resets alarmPending whenever the cancel action is
     * broadcast, including by sendCancelBroadcast.
     */
    private void registerCancelReceiver() {
        cancelAlarmBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alarmPending = false;
            }
        };

        IntentFilter cancelIntentFilter = new IntentFilter();
        cancelIntentFilter.addAction("com.smartpanics.android.MakroAPP2.service.impl.CancelAlarmBackgroundService");

        ReceiverRegistrar.INSTANCE.register(this, cancelAlarmBroadcastReceiver, cancelIntentFilter, false);
    }

    public void setBluetoothEnabled(boolean bluetoothEnabled) {
        this.bluetoothEnabled = bluetoothEnabled;
    }


    public boolean isBluetoothButtonActive() {
        return bluetoothButtonActive;
    }

    public void setBluetoothButtonActive(boolean bluetoothButtonActive) {
        this.bluetoothButtonActive = bluetoothButtonActive;
    }

    /**
     * Starts the given service with an optional action, as a foreground service from Android 8.0
     * on, which then must call startForeground within the system's time limit. The one exception
     * is a START_SCAN request for either Bluetooth button service while bluetoothButtonActive is
     * set, which only logs and returns.
     */
    public void startServiceOfClass(Class<?> tClass, String action) {
        DebugLogger debug = new DebugLogger();
        debug.logTagged(tClass.getName(), "startBluetoothService");
        if ((tClass.equals(GarnetButtonService.class) || tClass.equals(KbeaconButtonService.class)) && bluetoothButtonActive && Objects.equals(action, ScanAction.START_SCAN.name())) {
            debug.logTagged(tClass.getName(), "returning");
        } else {
            Intent startServiceIntent = new Intent(this, tClass);
            if (action != null)
                startServiceIntent.setAction(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(startServiceIntent);
            } else {
                startService(startServiceIntent);
            }
            debug.logTagged(tClass.getName(), "Starting service");

        }
    }

    /**
     * The four SECURITY counters read here and below all default to 0; saveSecurityCounters writes
     * them together, and clearApplicationData erases them.
     */
    public int getConfigurationCount() {
        SharedPreferences preference = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        return preference.getInt("CONFIGURATION", 0);
    }

    public int getAppStarts() {
        SharedPreferences preference = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        return preference.getInt("APP_STARTS", 0);
    }

    public int getAlarmStarts() {
        SharedPreferences preference = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        return preference.getInt("ALARM_STARTS", 0);
    }

    public int getAlarmRestoration() {
        SharedPreferences preference = getSharedPreferences("SECURITY", Context.MODE_PRIVATE);
        return preference.getInt("ALARM_RESTORATION", 0);
    }

    public void saveUserId(long userId) {
        SharedPreferences preferences = getSharedPreferences(
                "AWCC", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("AWCC_USER_ID", userId);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // getAwccUserId sees the new value right after.
        editor.apply();
    }

    public void saveUserToken(String userToken) {
        SharedPreferences preferences = getSharedPreferences(
                "AWCC", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AWCC_USER_TOKEN", userToken);
        editor.apply();
    }

    public String getUserToken() {
        SharedPreferences preference = getSharedPreferences("AWCC", Context.MODE_PRIVATE);
        // Returns an empty string until saveUserToken has stored a token.
        return preference.getString("AWCC_USER_TOKEN", "");
    }

    /**
     * True when at least one of the five button-visibility flags is non-zero, and false only when
     * all five are 0.
     */
    public boolean hasVisibleAlarmButtons() {
        return !(readerConfig.getSosVisible() == 0
                && readerConfig.getEmergencyVisible() == 0
                && readerConfig.getFireVisible() == 0
                && readerConfig.getOnMyWayVisible() == 0 && readerConfig
                .getIAmHereVisible() == 0);
    }


    /**
     * Drops the cached drawable and deletes the downloaded file so loadImages finds nothing until
     * the next download; each image-clearing method also sets appActive true.
     */
    public void clearBackground() {
        this.backgroundDrawable = null;

        File file = new File(Constants.BACKGROUND_FILE);
        if (file.exists()) {
            file.delete();
        }
        setAppActive(true);
    }

    /**
     * Same pattern as clearBackground for the logo file.
     */
    public void clearLogo() {

        logoDrawable = null;

        File file = new File(Constants.LOGO_FILE);
        if (file.exists()) {
            file.delete();
        }
        setAppActive(true);
    }

    /**
     * Same pattern for the marker file; loadImages will then fall back to the bundled marker
     * resource.
     */
    public void clearBitmapCache() {

        bitmap = null;

        File file = new File(Constants.MARKER_FILE);
        if (file.exists()) {
            file.delete();
        }
        setAppActive(true);
    }

    /**
     * Clears all three images; the extra setAppActive(true) has the same effect as the calls
     * inside the helpers.
     */
    public void clearCachedImages() {
        clearLogo();
        clearBitmapCache();
        clearBackground();
        setAppActive(true);
    }

    public void resetLastSent() {
        // Restores the sentinel meaning nothing has been sent yet.
        setLastSent(Long.MIN_VALUE);
    }

    /**
     * Stops tracking first, then erases the LOCAL_TRACKING preferences with a synchronous commit,
     * so the erase is complete when the method returns.
     */
    public void clearLocalTracking() {
        stopBackgroundService();
        SharedPreferences settings = getSharedPreferences(
                "LOCAL_TRACKING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

    }

    /**
     * Erasing these preferences also resets the counter behind nextSequence, so the next call
     * returns 1.
     */
    public void clearSequencePrefs() {
        stopBackgroundService();
        SharedPreferences settings = getSharedPreferences(
                Constants.SEQUENCE_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

    }

    /**
     * Clears both the table and the in-memory list so they agree; clearContacts does the same,
     * while the geofence and delayed-event tables have no in-memory copy here.
     */
    public void clearGeofenceDealer() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.deleteAll("geoCercaDealer");
        dbHelper.close();
        configStore.getGeofenceDealers().clear();
    }

    public void clearGeofenceDb() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.deleteAll("geocerca");
        dbHelper.close();
    }

    public void clearDelayedEvents() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.deleteAll("delayed_events_queue");
        dbHelper.close();
    }

    /**
     * Removes the stored visibility row but marks all five buttons visible in memory, so until
     * saveHomeConfig writes again every button is shown.
     */
    public void clearHomeConfig() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.deleteAll("home_configuration");
        dbHelper.close();

        readerConfig.setSosVisible(1);
        readerConfig.setFireVisible(1);
        readerConfig.setEmergencyVisible(1);
        readerConfig.setOnMyWayVisible(1);
        readerConfig.setIAmHereVisible(1);
    }

    public void clearContacts() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.deleteAll("contacts");
        dbHelper.close();
        configStore.getContacts().clear();
    }

    /**
     * The port becomes "0" while the other fields become null; with a null IP, setServerUrl and
     * checkLocationPermission then do nothing.
     */
    public void clearServerConfig() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.deleteAll("server");
        dbHelper.close();
        serverConfig.setIp(null);
        serverConfig.setPort("0");
        serverConfig.setName(null);
        serverConfig.setPhone(null);
    }

    /**
     * Matching reset of the reader row: codes and addresses become null, button labels become
     * empty strings, and the account id and media flags become "0".
     */
    public void clearReaderConfig() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.deleteAll("reader");
        dbHelper.close();
        readerConfig.setIp(null);
        readerConfig.setPort("0");
        readerConfig.setEmail(null);
        readerConfig.setMessagePhone(null);
        readerConfig.setCallPhone(null);
        readerConfig.setSosAlarmCode(null);
        readerConfig.setSosCancelAlarmCode(null);
        readerConfig.setAssistanceAlarmCode(null);
        readerConfig.setAssistanceCancelAlarmCode(null);
        readerConfig.setFireAlarmCode(null);
        readerConfig.setFireCancelAlarmCode(null);
        readerConfig.setTestAlarmCode(null);
        readerConfig.setBtnFire("");
        readerConfig.setBtnAssistance("");
        readerConfig.setSosDelayedTimerStartCode(null);
        readerConfig.setSosDelayedTimerCancelCode(null);
        readerConfig.setSosDelayedRestorationCode(null);
        readerConfig.setSosDelayedCode(null);
        readerConfig.setSosDelayedNowCode(null);
        readerConfig.setSosDelayedMinCode(null);
        readerConfig.setAccountId("0");
        readerConfig.setGrupoId(null);
        readerConfig.setEnvioAudioAuto("0");
        readerConfig.setEnvioVideoAuto("0");
        readerConfig.setMediaMode("0");
    }

    /**
     * After deleting the stored row it restores defaults of no PIN, a 5000 timer and all switches
     * off, so the next saveConfiguration inserts a fresh row.
     */
    public void resetConfiguration() {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.deleteAll("configuration");
        dbHelper.close();


        configStore.setPin("false");
        configStore.setTimer(5000);
        configStore.setBackground(0);
        configStore.setSound(0);
        configStore.setSosOnPowerButton(0);
        configStore.setRepeatSound(0);


    }

    /**
     * Full wipe used when the server rejects the account. It logs the event with a 14-digit
     * yyyyMMddHHmmss stamp split into its first eight and last six digits, stops scheduled and
     * running work, then clears every table, cache and preference set this class owns.
     */
    public void clearApplicationData() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.US);
        String timestamp = dateFormatter.format(new Date());

        DebugLogger debug = new DebugLogger();
        debug.logEvent("Application data cleared.", timestamp.substring(0, 8),
                timestamp.substring(8, 14), "", "", "");

        // Background work is stopped before the configuration it reads is erased.
        cancelHeartBeat();
        sendCancelBroadcast();
        stopOnMyWayService();

        clearServerConfig();
        // resetConfiguration runs here but not in clearConnectionData, so only this wipe removes
        // the PIN and timer settings.
        resetConfiguration();
        clearReaderConfig();
        clearCachedImages();
        clearSequencePrefs();
        clearLocalTracking();
        clearGeofenceDb();
        clearGeofenceDealer();
        clearDelayedEvents();
        clearHomeConfig();
        clearContacts();
        resetLastSent();

        // The CONFIG, SECURITY and CONFIGURE_GROUP preference files are each erased with a
        // synchronous commit.
        SharedPreferences settings = getSharedPreferences(
                "CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        settings = getSharedPreferences(
                "SECURITY", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.clear();
        editor.commit();

        settings = getSharedPreferences(
                "CONFIGURE_GROUP", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.clear();
        editor.commit();

        // AppState held the settings mirrored by setLoginResponse; clearing it removes what
        // loadAllData would otherwise copy back into readerConfig on the next start.
        AppState.clear();

        // This only sends the stop broadcast when the background flag is set.
        getInstance().stopPowerButtonService();
    }

    /**
     * Lighter wipe than clearApplicationData. It keeps the configuration table, contacts, the
     * last-sent time and the CONFIG and SECURITY preferences, and sends no cancel broadcast. It
     * also clears LaunchState and resets both API clients so the next request uses whatever
     * address is set afterwards.
     */
    public void clearConnectionData() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "yyyyMMddHHmmss", Locale.US);
        String timestamp = dateFormatter.format(new Date());

        DebugLogger debug = new DebugLogger();
        debug.logEvent("Connection data cleared.", timestamp.substring(0, 8),
                timestamp.substring(8, 14), "", "", "");

        cancelHeartBeat();
        stopOnMyWayService();

        clearServerConfig();
        clearReaderConfig();
        clearCachedImages();
        clearSequencePrefs();
        clearLocalTracking();
        clearGeofenceDb();
        clearGeofenceDealer();
        clearDelayedEvents();
        clearHomeConfig();


        LaunchState.clear();

        SharedPreferences settings = getSharedPreferences(
                "CONFIGURE_GROUP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();

        AppState.clear();

        getInstance().stopPowerButtonService();

        ApiClient.reset();
        GroupApi.reset();

    }

    /**
     * Inserts one row when the table is empty and otherwise updates it with all five values; the
     * insert quotes them, and the update passes them as text. The widget is refreshed afterwards
     * so it shows the new buttons.
     */
    public void saveHomeConfig(int sos,
                               int fire,
                               int emergency,
                               int onMyWay,
                               int iAmHere) {

        DatabaseHelper dbHelper = new DatabaseHelper(instance);

        Cursor cursor = dbHelper.query("home_configuration", null, null);
        if (!cursor.moveToFirst()) {
            dbHelper.insert(
                    "home_configuration",
                    "sosButtonVisible, fireButtonVisible, emergencyButtonVisible, onMyWayButtonVisible, iAmHereButtonVisible",
                    "'" + sos + "','" + fire + "','" + emergency + "','"
                            + onMyWay + "','" + iAmHere + "'");
        } else {

            List<String> fieldNames = new ArrayList<>();
            List<String> fieldValues = new ArrayList<>();

            fieldNames.add("sosButtonVisible");
            fieldNames.add("fireButtonVisible");
            fieldNames.add("emergencyButtonVisible");
            fieldNames.add("onMyWayButtonVisible");
            fieldNames.add("iAmHereButtonVisible");

            fieldValues.add(String.valueOf(sos));
            fieldValues.add(String.valueOf(fire));
            fieldValues.add(String.valueOf(emergency));
            fieldValues.add(String.valueOf(onMyWay));
            fieldValues.add(String.valueOf(iAmHere));

            dbHelper.update("home_configuration", fieldNames, fieldValues);
        }
        // The cursor only served for its moveToFirst result and is closed after the helper.
        dbHelper.close();
        cursor.close();

        updateWidget();

    }

    /**
     * Broadcasts an APPWIDGET_UPDATE to WidgetProvider carrying every placed widget id; when no
     * widget is placed the id array is empty.
     */
    public void updateWidget() {
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName = new ComponentName(getApplicationContext(), WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        sendBroadcast(intent);
    }

    /**
     * Persists the settings row, doubling single quotes in the PIN for the SQL text ("a'b" is
     * written as "a''b") while configStore keeps the raw PIN. Because loadAllData turns any stored
     * PIN other than "true" or "false" into "true", a restart keeps only whether a PIN is set.
     */
    public void saveConfiguration(String pin, int timer,
                                  int background, int sound,
                                  int powerBtnSos, int repeatAlarm) {


        DatabaseHelper dbHelper = new DatabaseHelper(instance);

        // The row count decides between the first insert and updating the existing row.
        if (DatabaseUtils.queryNumEntries(dbHelper.getDatabase(), "configuration") == 0) {
            dbHelper.insert(
                    "configuration",
                    "pin, timer, background, sound, sosOnPowerButton, repeatSound",
                    "'" + pin.replace("'", "''") + "','" + timer + "','"
                            + background + "','" + sound + "','" + powerBtnSos + "','" + repeatAlarm + "'");
        } else {


            List<String> fieldNames = new ArrayList<>();
            List<String> fieldValues = new ArrayList<>();

            fieldNames.add("pin");
            fieldNames.add("timer");
            fieldNames.add("background");
            fieldNames.add("sound");
            fieldNames.add("sosOnPowerButton");
            fieldNames.add("repeatSound");

            fieldValues.add(pin.replace("'", "''"));
            fieldValues.add(String.valueOf(timer));
            fieldValues.add(String.valueOf(background));
            fieldValues.add(String.valueOf(sound));
            fieldValues.add(String.valueOf(powerBtnSos));
            fieldValues.add(String.valueOf(repeatAlarm));

            dbHelper.update("configuration", fieldNames, fieldValues);
        }

        dbHelper.close();

        configStore.setPin(pin);
        configStore.setTimer(timer);
        configStore.setBackground(background);
        configStore.setSound(sound);
        configStore.setSosOnPowerButton(powerBtnSos);
        configStore.setRepeatSound(repeatAlarm);

    }

    public boolean isAppActive() {
        return appActive;
    }

    public void setAppActive(boolean isActive) {
        appActive = isActive;
    }

    /**
     * Arms HeartBeatService through AlarmManager. When the stored next attempt has already passed,
     * or is 0 after cancelHeartBeat, a new time of now plus minutes is set and saved; otherwise
     * the alarm is re-armed at the stored time. For example, with an attempt stored five minutes
     * ahead, scheduleHeartBeat(0) keeps that later time instead of firing now.
     */
    public void scheduleHeartBeat(int minutes) {
        Log.d("@-RenvaTroApp", "scheduleHeartBeat -  ingreso");
        long currentTime = Calendar.getInstance().getTimeInMillis();

        Intent intent = new Intent(this, HeartBeatService.class);
        // The same request code and intent yield an equal PendingIntent each time, so every set
        // call replaces the previous heartbeat alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (currentTime > getNextAttempt()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, minutes);
            long timeScheduled = cal.getTimeInMillis();

            // RTC_WAKEUP wakes the device at the wall-clock time; from Android 4.4 on, set is
            // inexact, so the heartbeat may run somewhat later.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeScheduled,
                    pendingIntent);
            saveNextAttempt(timeScheduled);

            DateFormat sdf = new SimpleDateFormat(
                    "dd/MM/yy hh:mm:ss", Locale.US);
            Log.d("@-RenvaTroApp", "scheduleHeartBeat - " + sdf.format(new Date(currentTime)) + " | " + sdf.format(new Date(timeScheduled)));

        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, getNextAttempt(),
                    pendingIntent);
        }
    }

    public void cancelHeartBeat() {
        // Storing 0 first makes the next scheduleHeartBeat compute a fresh time instead of
        // re-arming the old one.
        saveNextAttempt(0L);

        Intent intent = new Intent(this, HeartBeatService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Same single-alarm pattern as the heartbeat but with no stored time, so each call moves the
     * pending-event alarm to now plus minutes.
     */
    public void scheduleSendPendingEvent(int minutes) {

        Intent intent = new Intent(this, SendPendingEventService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        long timeScheduled = cal.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeScheduled, pendingIntent);

    }

    public void saveNextAttempt(long time) {
        SharedPreferences preferences = getSharedPreferences(
                "HEART_BEAT", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("NEXT_ATTEMPT", time);
        // commit writes synchronously, so getNextAttempt sees the new value immediately.
        editor.commit();
    }


    /**
     * Deletes the row, then removes only the first in-memory contact with that id; an id that
     * matches nothing leaves both unchanged.
     */
    public void removeContact(int id) {

        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.delete("contacts", "_id", String.valueOf(id));
        dbHelper.close();

        for (int i = 0; i < configStore.getContacts()
                .size(); i++) {
            if (configStore.getContacts().get(i).getId() == id) {
                configStore.getContacts().remove(configStore.getContacts().get(i));
                return;
            }
        }

    }

    /**
     * Destinations live only in the database and are read back by getDestinations, so there is no
     * list to update here.
     */
    public void removeDestination(int id) {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.delete("destination_address", "_id", String.valueOf(id));
        dbHelper.close();

    }

    /**
     * Deletes one queued row by the same _id that getDelayedEvents stores with setDbId.
     */
    public void removeDelayedEvent(String id) {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        dbHelper.delete("delayed_events_queue", "_id", String.valueOf(id));
        dbHelper.close();
    }

    /**
     * Writes the four alarm flags of the contact and always 0 for phoneCall and sms, then swaps
     * the in-memory copy for the given object and re-sorts the list by id.
     */
    public void updateContact(Contact contact) {

        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        List<String> replaceFields = new ArrayList<String>();
        List<Integer> replaceValues = new ArrayList<Integer>();
        replaceFields.add("phoneCall");
        replaceFields.add("sms");
        replaceFields.add("sosAlarm");
        replaceFields.add("fireAlarm");
        replaceFields.add("emergencyAlarm");
        replaceFields.add("onMyWayAlarm");

        replaceValues.add(0);
        replaceValues.add(0);
        replaceValues.add(contact.getSosAlarm());
        replaceValues.add(contact.getFireAlarm());
        replaceValues.add(contact.getEmergencyAlarm());
        replaceValues.add(contact.getOnMyWayAlarm());

        databaseHelper.updateIntFields("contacts", String.valueOf(contact.getId()),
                replaceFields, replaceValues);
        databaseHelper.close();

        for (int i = 0; i < configStore.getContacts()
                .size(); i++) {
            if (configStore.getContacts().get(i).getId() == contact.getId()) {
                // The replaced contact is appended at the end, and the sort below moves it back
                // into id order.
                configStore.getContacts().remove(i);
                configStore.getContacts().add(contact);
                break;
            }
        }

        // Sorting
        Collections.sort(configStore.getContacts(),
                new Comparator<Contact>() {
                    @Override
                    public int compare(final Contact first,
                                       final Contact second) {
                        // Subtraction orders ids ascending: ids 7 and 3 give 4, so 3 comes first.
                        return first.getId() - second.getId();
                    }
                });

    }

    /**
     * Updates the name, coordinates and address of the row with the destination's id, doubling
     * single quotes in the free-text fields; nothing held in memory needs refreshing.
     */
    public void updateDestination(Destination destination) {

        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        List<String> replaceFields = new ArrayList<String>();
        List<String> replaceValues = new ArrayList<String>();
        replaceFields.add("name");
        replaceFields.add("latitude");
        replaceFields.add("longitude");
        replaceFields.add("address");

        replaceValues.add(destination.getName().replace("'", "''"));
        replaceValues.add(String.valueOf(destination.getLatitude()));
        replaceValues.add(String.valueOf(destination.getLongitude()));
        replaceValues.add(destination.getDescription().replace("'", "''"));

        databaseHelper.updateFields("destination_address",
                String.valueOf(destination.getId()), replaceFields,
                replaceValues);
        databaseHelper.close();

    }

    /**
     * Only the last-received value changes, and a null value stays null through escapeSql.
     */
    public void updateGeofenceLastReceived(String id, Geofence geofence) {

        DatabaseHelper databaseHelper = new DatabaseHelper(instance);

        List<String> replaceFields = new ArrayList<String>();
        List<String> replaceValues = new ArrayList<String>();
        replaceFields.add("ultimoRecibido");

        replaceValues.add(escapeSql(geofence.getUltimoRecibido()));

        databaseHelper.updateFields("geocerca", id, replaceFields, replaceValues);
        databaseHelper.close();

    }

    /**
     * This method saves the server configuration.
     *
     * @param ip
     * @param port
     * @param name
     * @param phone
     */
    public void saveServerConfig(String ip, String port, String name,
                                 String phone) {
        // Inserts the single server row when the table is empty and otherwise updates it.
        // serverConfig receives the raw values, while the SQL text has single quotes doubled.
        DatabaseHelper dbHelper = new DatabaseHelper(instance);

        if (DatabaseUtils.queryNumEntries(dbHelper.getDatabase(), "server") == 0) {
            dbHelper.insert("server", "ip, port, name, phone",
                    "'" + escapeSql(ip) + "','" + escapeSql(port) + "','"
                            + name.replace("'", "''") + "','" + escapeSql(phone) + "'");
        } else {
            dbHelper.close();
            dbHelper = new DatabaseHelper(instance);
            List<String> replaceFields = new ArrayList<String>();

            List<String> replaceValues = new ArrayList<String>();

            replaceFields.add("ip");
            replaceFields.add("port");
            replaceFields.add("name");
            replaceFields.add("phone");

            replaceValues.add(escapeSql(ip));
            replaceValues.add(escapeSql(port));
            replaceValues.add(name.replace("'", "''"));
            replaceValues.add(escapeSql(phone));

            dbHelper.update("server", replaceFields, replaceValues);
        }
        dbHelper.close();

        serverConfig.setIp(ip);
        serverConfig.setPort(port);
        serverConfig.setName(name);
        serverConfig.setPhone(phone);

    }

    /**
     * Doubles single quotes so a value fits inside a quoted SQL literal; "O'Neil" becomes
     * "O''Neil". Null passes through, and when concatenated into an insert text it becomes the
     * word null inside quotes.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * This method saves the reader configuration and its alert buttons to the database.
     */
    public void saveReaderConfig(String ip, String port, String messagePhone, String callPhone, String email,
                                 String sosAlarmCode, String sosCancelAlarmCode,
                                 String assistanceAlarmCode, String assistanceCancelAlarmCode,
                                 String fireAlarmCode, String fireCancelAlarmCode,
                                 String testAlarmCode, String btnFire, String btnAssistance,
                                 String sosDelayedTimerStartCode, String sosDelayedTimerCancelCode,
                                 String sosDelayedRestorationCode, String sosDelayedCode,
                                 String sosDelayedNowCode, String sosDelayedMinCode,
                                 String accountId, String grupoId,
                                 int envioAudioAuto, int envioVideoAuto, ArrayList<AlertItem> listAlerts) {
        // Writes the reader row, inserting it when the table is empty and otherwise updating it,
        // and then rebuilds the alerts table as a single row.
        DatabaseHelper dbHelper = new DatabaseHelper(instance);

        if (DatabaseUtils.queryNumEntries(dbHelper.getDatabase(), "reader") == 0) {
            dbHelper.insert("reader",
                    "ip, port, messagePhone, callPhone, email, sosAlarmCode, sosCancelAlarmCode,"
                            + "assistanceAlarmCode, assistanceCancelAlarmCode, fireAlarmCode, fireCancelAlarmCode,"
                            + " testAlarmCode, btnFire, btnAssistance, "
                            + "sosDelayedTimerStartCode, sosDelayedTimerCancelCode, sosDelayedRestorationCode, sosDelayedCode,"
                            + "sosDelayedNowCode, sosDelayedMinCode, accountId, grupoId, envioAudioAuto, envioVideoAuto",
                    "'" + escapeSql(ip) + "','" + escapeSql(port) + "','" + escapeSql(messagePhone) + "','"
                            + escapeSql(callPhone) + "','" + escapeSql(email) + "','" + escapeSql(sosAlarmCode) + "','"
                            + escapeSql(sosCancelAlarmCode) + "','" + escapeSql(assistanceAlarmCode) + "','" + escapeSql(assistanceCancelAlarmCode) + "','"
                            + escapeSql(fireAlarmCode) + "','" + escapeSql(fireCancelAlarmCode) + "','" + escapeSql(testAlarmCode) + "','" + escapeSql(btnFire)
                            + "','" + escapeSql(btnAssistance) + "','" + escapeSql(sosDelayedTimerStartCode) + "','" + escapeSql(sosDelayedTimerCancelCode) + "','"
                            + escapeSql(sosDelayedRestorationCode) + "','" + escapeSql(sosDelayedCode) + "','" + escapeSql(sosDelayedNowCode) + "','" + escapeSql(sosDelayedMinCode)
                            + "','" + escapeSql(accountId) + "','" + escapeSql(grupoId) + "','" + envioAudioAuto
                            + "','" + envioVideoAuto + "'");
            dbHelper.close();
        } else {
            List<String> replaceFields = new ArrayList<String>();
            List<String> replaceValues = new ArrayList<String>();


            replaceFields.add("ip");
            replaceFields.add("port");
            replaceFields.add("messagePhone");
            replaceFields.add("callPhone");
            replaceFields.add("email");
            replaceFields.add("sosAlarmCode");
            replaceFields.add("sosCancelAlarmCode");
            replaceFields.add("assistanceAlarmCode");
            replaceFields.add("assistanceCancelAlarmCode");
            replaceFields.add("fireAlarmCode");
            replaceFields.add("fireCancelAlarmCode");
            replaceFields.add("testAlarmCode");
            replaceFields.add("btnFire");
            replaceFields.add("btnAssistance");
            replaceFields.add("sosDelayedTimerStartCode");
            replaceFields.add("sosDelayedTimerCancelCode");
            replaceFields.add("sosDelayedRestorationCode");
            replaceFields.add("sosDelayedCode");
            replaceFields.add("sosDelayedNowCode");
            replaceFields.add("sosDelayedMinCode");
            replaceFields.add("accountId");
            replaceFields.add("grupoId");
            replaceFields.add("envioAudioAuto");
            replaceFields.add("envioVideoAuto");


            replaceValues.add(escapeSql(ip));
            replaceValues.add(escapeSql(port));
            replaceValues.add(escapeSql(messagePhone));
            replaceValues.add(escapeSql(callPhone));
            replaceValues.add(escapeSql(email));
            replaceValues.add(escapeSql(sosAlarmCode));
            replaceValues.add(escapeSql(sosCancelAlarmCode));
            replaceValues.add(escapeSql(assistanceAlarmCode));
            replaceValues.add(escapeSql(assistanceCancelAlarmCode));
            replaceValues.add(escapeSql(fireAlarmCode));
            replaceValues.add(escapeSql(fireCancelAlarmCode));
            replaceValues.add(escapeSql(testAlarmCode));
            replaceValues.add(escapeSql(btnFire));
            replaceValues.add(escapeSql(btnAssistance));
            replaceValues.add(escapeSql(sosDelayedTimerStartCode));
            replaceValues.add(escapeSql(sosDelayedTimerCancelCode));
            replaceValues.add(escapeSql(sosDelayedRestorationCode));
            replaceValues.add(escapeSql(sosDelayedCode));
            replaceValues.add(escapeSql(sosDelayedNowCode));
            replaceValues.add(escapeSql(sosDelayedMinCode));
            replaceValues.add(escapeSql(accountId));
            replaceValues.add(escapeSql(grupoId));
            replaceValues.add(String.valueOf(envioAudioAuto));
            replaceValues.add(String.valueOf(envioVideoAuto));


            dbHelper.update("reader", replaceFields, replaceValues);
            dbHelper.close();
        }

        // Alerts are not updated in place. The table is cleared on every save, so a null or empty
        // list leaves it empty.
        dbHelper.deleteAll("alerts");

        if (listAlerts != null && listAlerts.size() > 0) {

            List<String> replaceFields = new ArrayList<String>();
            List<String> replaceValues = new ArrayList<String>();

            // Slot numbers are 1-based list positions and keep counting past alerts with an empty
            // name: for a list A, "", C, columns _1 and _3 are written and _2 stays unset.
            // loadAllData reads slots 1 to 12 and treats the row as empty unless btn_nombre_1 has
            // a name, so an unnamed first alert hides the rest.
            for (int i = 1; i <= listAlerts.size(); i++) {

                AlertItem alertItem = listAlerts.get(i - 1);

                if (!alertItem.getName().equals("")) {

                    replaceFields.add("btn_nombre_" + i);
                    replaceFields.add("btn_formato_" + i);
                    replaceFields.add("btn_url_" + i);
                    replaceFields.add("btn_target_" + i);

                    // Quotes are added here because insert receives the joined value list as SQL
                    // text; the target number is quoted as text too.
                    replaceValues.add("'" + escapeSql(alertItem.getName()) + "'");
                    replaceValues.add("'" + escapeSql(alertItem.getFormat()) + "'");
                    replaceValues.add("'" + escapeSql(alertItem.getUrl()) + "'");
                    replaceValues.add("'" + escapeSql(String.valueOf(alertItem.getTarget())) + "'");

                }
            }

            String fieldNames = TextUtils.join(", ", replaceFields);
            String fieldValues = TextUtils.join(", ", replaceValues);


            // When every alert has an empty name both lists are empty and no row is inserted.
            if (!fieldNames.equals("") && !fieldValues.equals("")) {
                dbHelper.insert("alerts", fieldNames,
                        fieldValues);
            }
        }
    }

    /**
     * This method saves the user contact information.
     *
     * @param contact
     * @return ContactId
     */
    public int insertContact(Contact contact) {

        // Inserts the contact with phoneCall and sms fixed at 0, then reloads the whole table into
        // configStore. It returns the id of the last row the query yields, which the code takes to
        // be the new contact. Only the name has its quotes doubled.
        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        databaseHelper
                .insert("contacts",
                        "name, number, phoneCall,  sms, sosAlarm, fireAlarm, emergencyAlarm, onMyWayAlarm",
                        "'" + contact.getName().replace("'", "''") + "','"
                                + contact.getNumber() + "',0,0"
                                + "," + contact.getSosAlarm() + ""
                                + "," + contact.getFireAlarm() + ","
                                + contact.getEmergencyAlarm() + ","
                                + contact.getOnMyWayAlarm() + "");

        Cursor cursor = databaseHelper.query("contacts", null, null);

        // The list is cleared first so it mirrors the table exactly after the reload.
        configStore.getContacts().clear();

        if (cursor.moveToFirst()) {
            do {
                Contact newContact = new Contact(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("number")),
                        cursor.getInt(cursor.getColumnIndex("phoneCall")),
                        cursor.getInt(cursor.getColumnIndex("sms")),
                        cursor.getInt(cursor.getColumnIndex("sosAlarm")),
                        cursor.getInt(cursor.getColumnIndex("fireAlarm")),
                        cursor.getInt(cursor.getColumnIndex("emergencyAlarm")),
                        cursor.getInt(cursor.getColumnIndex("onMyWayAlarm"))

                );

                configStore.getContacts().add(newContact);

            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        databaseHelper.close();

        return configStore.getContacts()
                .get(configStore.getContacts().size() - 1)
                .getId();
    }

    /**
     * This method saves the last packet that was sent to the server.
     */
    public int savePacketId() {
        // Does not advance the packet id: it persists configStore's current value to the packetid
        // table and returns it for use as an alarm's PACKET_ID.
        int value = configStore.getPacketId();
        DatabaseHelper databaseHelper = new DatabaseHelper(instance);

        List<String> replaceFields = new ArrayList<String>();
        List<String> replaceValues = new ArrayList<String>();

        replaceFields.add("packetid");

        replaceValues.add(String.valueOf(value));

        databaseHelper.update("packetid", replaceFields, replaceValues);
        databaseHelper.close();
        return value;
    }

    public void insertDestination(Destination destination) {

        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        databaseHelper.insert("destination_address",
                "name, latitude, longitude, address", "'"
                        + destination.getName().replace("'", "''") + "','"
                        + destination.getLatitude() + "','"
                        + destination.getLongitude() + "','"
                        + destination.getDescription().replace("'", "''")
                        + "'");
        databaseHelper.close();
    }

    /**
     * Reads every stored geofence; latitude and longitude are stored as text and parsed, so a
     * non-numeric value throws NumberFormatException.
     */
    public ArrayList<Geofence> getGeofences() {

        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        Geofence geofence;
        Cursor cursor = databaseHelper.query("geocerca", null, null);
        ArrayList<Geofence> geofences = new ArrayList<Geofence>();

        if (cursor.moveToFirst()) {
            do {
                geofence = new Geofence();


                geofence.setId(cursor.getString(cursor.getColumnIndex("_id")));
                geofence.setNombre(cursor.getString(cursor.getColumnIndex("nombre")));
                geofence.setLatitud(Double.parseDouble(cursor.getString(cursor.getColumnIndex("latitud"))));
                geofence.setLongitud(Double.parseDouble(cursor.getString(cursor.getColumnIndex("longitud"))));
                geofence.setRadio(cursor.getInt(cursor.getColumnIndex("radio")));
                geofence.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
                geofence.setGeoType(cursor.getString(cursor.getColumnIndex("tipo")));
                geofence.setUltimoRecibido(cursor.getString(cursor.getColumnIndex("ultimoRecibido")));


                geofences.add(geofence);


            }
            while (cursor.moveToNext());

        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        databaseHelper.close();

        return geofences;

    }

    public void saveGeofences(ArrayList<Geofence> geofences) {

        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        // Replaces the whole set: the table is emptied and each geofence inserted, with radio and
        // enabled written as unquoted numbers.
        databaseHelper.deleteAll("geocerca");

        for (Geofence geofence : geofences) {


            databaseHelper
                    .insert("geocerca",
                            "_id, nombre, latitud,  longitud, radio, enabled, tipo, ultimoRecibido",
                            "'" + escapeSql(geofence.getId()) + "','" + geofence.getNombre().replace("'", "''")
                                    + "','" + geofence.getLatitud() + "','" + geofence.getLongitud()
                                    + "'," + geofence.getRadio()
                                    + "," + geofence.getEnabled() + ",'" + escapeSql(geofence.getGeoType()) + "','"
                                    + escapeSql(geofence.getUltimoRecibido()) + "'");


        }

        databaseHelper.close();

    }

    /**
     * This method saves the timer alarm configuration.
     *
     * @param timerAlarm
     */
    public void saveTimerAlarm(TimerAlarm timerAlarm) {
        DatabaseHelper dbHelper = new DatabaseHelper(instance);

        // Insert-or-update of the single timer row; configStore then receives the same object.
        if (DatabaseUtils.queryNumEntries(dbHelper.getDatabase(), "timerAlarm") == 0) {
            dbHelper.insert("timerAlarm",
                    "time, sound, background",
                    "'" + timerAlarm.getSecons() + "','"
                            + timerAlarm.getSound() + "','"
                            + timerAlarm.getBackground() + "'");
        } else {
            List<String> replaceFields = new ArrayList<>();

            List<String> replaceValues = new ArrayList<>();

            replaceFields.add("time");
            replaceFields.add("sound");
            replaceFields.add("background");

            replaceValues.add(String.valueOf(timerAlarm.getSecons()));
            replaceValues.add(timerAlarm.getSound());
            replaceValues.add(String.valueOf(timerAlarm.getBackground()));

            dbHelper.update("timerAlarm", replaceFields,
                    replaceValues);
        }

        dbHelper.close();
        configStore.setTimerAlarm(timerAlarm);
    }

    /**
     * This method saves the language to database.
     *
     * @param language
     */
    public void saveLanguage(Language language, boolean setLanguage) {
        // The field and LanguageStore change before the database is touched, so getLanguage and
        // getSelectedLanguage already report the new language while it is being written.
        this.language = language;
        setLanguageCode(language.getCode());

        DatabaseHelper dbHelper = new DatabaseHelper(instance);
        Language storedLanguage = null;
        Cursor cursor = dbHelper.query("language", null, null);
        // Only whether a row exists matters here; with several rows, the last one read is kept.
        if (cursor.moveToFirst()) {
            do {
                storedLanguage = new Language(cursor.getString(cursor
                        .getColumnIndex("language")), cursor.getString(cursor
                        .getColumnIndex("code")));
            } while (cursor.moveToNext());

        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        if (storedLanguage != null) {
            List<String> replaceFields = new ArrayList<>();

            List<String> replaceValues = new ArrayList<>();

            replaceFields.add("language");
            replaceFields.add("code");

            replaceValues.add(language.getLanguage());
            replaceValues.add(language.getCode());

            dbHelper.update("language", replaceFields, replaceValues);
        } else {
            // Unlike most inserts in this class, the language name and code are written without
            // quote doubling.
            dbHelper.insert("language",
                    "language,code",
                    "'" + language.getLanguage() + "','"
                            + language.getCode() + "'");
        }
        dbHelper.close();
        // setLanguage passes true, so the widget is refreshed; callers passing false leave the
        // widget as it is.
        if (setLanguage) {
            updateWidget();
        }

    }

    public void setLanguage(Language language) {
        saveLanguage(language, true);
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguageCode(String languageCode) {
        LanguageStore.setCode(languageCode);
    }

    public String getSelectedLanguage() {
        return LanguageStore.getCode();
    }

    public String getHeartBeatCode() {
        return "SPHB";
    }

    public String getLocationBackgroundCode() {
        return "SPLB";
    }

    public String getSendDataCode() {
        return "SPSD";
    }

    public String getIconCode() {
        return "SPIC";
    }

    /**
     * Matches by class name against ActivityManager's list of running services; from Android 8.0
     * on that list covers only the calling app's own services, which includes the ones started
     * here.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Central handler for a successful login. The Session is kept in memory and in AppState and
     * parsed into readerConfig. It is written back to the server and reader tables, the AWCC
     * preferences, the tracking settings, the home configuration and AppState, and then follow-up
     * tasks start. offlineCheck chooses the server address: true takes the IP and port parsed from
     * the Session, false keeps the address in serverConfig; name and phone come from the Session
     * either way.
     */
    public void setLoginResponse(Session session, boolean offlineCheck) {

        Log.d("@-RenvaTroApp", "setLoginResponse, status: " + session.getStatus());
        loginData = session;
        AppState.setLoginResponse(session);
        readerConfig.setLoginResponse(session);
        // parseLoginResponse must run before any readerConfig getter below, since they return the
        // parsed values.
        readerConfig.parseLoginResponse();

        if (offlineCheck) {
            getInstance().saveServerConfig(readerConfig.getIp().trim(), String.valueOf(readerConfig.getPort()), readerConfig.getServerName(), readerConfig.getServerPhone());
        } else {
            getInstance().saveServerConfig(serverConfig.getIp(), serverConfig.getPort(), readerConfig.getServerName(), readerConfig.getServerPhone());
        }

        getInstance().saveReaderConfig(readerConfig.getIp().trim(), readerConfig.getPort(),
                readerConfig.getMessagePhone(), readerConfig.getCallPhone(),
                readerConfig.getEmail(), readerConfig.getSosAlarmCode(),
                readerConfig.getSosCancelAlarmCode(), readerConfig.getAssistanceAlarmCode(),
                readerConfig.getAssistanceCancelAlarmCode(), readerConfig.getFireAlarmCode(),
                readerConfig.getFireCancelAlarmCode(), readerConfig.getTestAlarmCode(),
                readerConfig.getBtnFire(), readerConfig.getBtnAssistance(),
                readerConfig.getSosDelayedTimerStartCode(), readerConfig.getSosDelayedTimerCancelCode(),
                readerConfig.getSosDelayedRestorationCode(), readerConfig.getSosDelayedCode(),
                readerConfig.getSosDelayedNowCode(), readerConfig.getSosDelayedMinCode(),
                readerConfig.getAccountId(), readerConfig.getGrupoId(),
                readerConfig.getEnvioAudioAuto(), readerConfig.getEnvioVideoAuto(),
                readerConfig.getAlerts());
        getInstance().saveUserId(readerConfig.getAwccUserId());
        // Requires session.getAccount() to be non-null; the login observers only call here after
        // checking it.
        readerConfig.setAwccUserToken(session.getAccount().getToken());
        getInstance().saveUserToken(readerConfig.getAwccUserToken());

        TrackingSettings.setTrackingMode(readerConfig.getTrackingMode());
        TrackingSettings.setTrackingInterval(readerConfig.getTrackingInterval());
        TrackingSettings.setTrackingMinDistance(readerConfig.getTrackingMinDistance());
        TrackingSettings.setTrackingPriority(readerConfig.getTrackingPriority());
        TrackingSettings.setBatteryTracking(readerConfig.getBatteryTracking());
        // Runs after the tracking settings are written, so the battery-service decision uses the
        // new value.
        updateBatteryService();

        // Update panics state
        getInstance().saveHomeConfig(readerConfig.getSosVisible(), readerConfig.getFireVisible(), readerConfig.getEmergencyVisible(), readerConfig.getOnMyWayVisible(), readerConfig.getIAmHereVisible());


        // A dealer geofence is added only when both the name and the coordinates are present.
        if (session.getAccountConfig().getGeofenceName() != null && session.getAccountConfig().getGeofenceCoords() != null) {
            configStore.addGeofenceDealer(session.getAccountConfig().getGeofenceName(), session.getAccountConfig().getGeofenceDispersion(), session.getAccountConfig().getGeofenceCoords());
        }

        // These AppState copies persist settings that have no column in the reader table;
        // loadAllData copies them back into readerConfig on the next start.
        AppState.setSosVisible(readerConfig.getSosVisible());
        AppState.setEmergencyVisible(readerConfig.getEmergencyVisible());
        AppState.setFireVisible(readerConfig.getFireVisible());
        AppState.setOnMyWayVisible(readerConfig.getOnMyWayVisible());
        AppState.setIAmHereVisible(readerConfig.getIAmHereVisible());

        AppState.setPanicConfirmation(readerConfig.getPanicConfirmation());
        AppState.setHereAlarmCode(readerConfig.getHereAlarmCode());
        AppState.setHereCancelAlarmCode(readerConfig.getHereCancelAlarmCode());
        AppState.setGeofenceInCode(readerConfig.getGeofenceInCode());
        AppState.setGeofenceOutCode(readerConfig.getGeofenceOutCode());
        AppState.setGeofenceRestoreCode(readerConfig.getGeofenceRestoreCode());
        AppState.setGeofenceInterval(readerConfig.getGeofenceInterval());
        AppState.setAlertIconsDownload(readerConfig.getAlertIconsDownload());
        AppState.setAlertsRefresh(readerConfig.getAlertsRefresh());
        AppState.setTrackingInterval(readerConfig.getTrackingInterval());
        AppState.setTrackingMode(readerConfig.getTrackingMode());
        AppState.setTrackingMinDistance(readerConfig.getTrackingMinDistance());
        AppState.setTrackingPriority(readerConfig.getTrackingPriority());
        AppState.setBatteryTracking(readerConfig.getBatteryTracking());
        AppState.setBatteryThreshold(readerConfig.getBatteryThreshold());
        AppState.setVideoRecording(readerConfig.getVideoRecording());
        AppState.setAudioDuration(readerConfig.getAudioDuration());
        AppState.setAudioRecording(readerConfig.getAudioRecording());
        AppState.setVideoDuration(readerConfig.getVideoDuration());
        AppState.setSilentMode(readerConfig.getSilentMode());
        AppState.setPanicSound(readerConfig.getPanicSound());
        AppState.setCallNumber(readerConfig.getCallNumber());
        AppState.setAutoCall(readerConfig.getAutoCall());
        AppState.setNotificationsEnabled(readerConfig.getNotificationsEnabled());
        AppState.setCallAfterAlarm(readerConfig.getCallAfterAlarm());
        AppState.setScreenLock(readerConfig.getScreenLock());
        AppState.setPanicMode(readerConfig.getPanicMode());
        AppState.setPanicDelay(readerConfig.getPanicDelay());
        AppState.setPanicVibration(readerConfig.getPanicVibration());

        SmsSettings.setSmsPrefix(readerConfig.getSmsPrefix());
        SmsSettings.setSmsFormat(readerConfig.getSmsFormat());

        // Trimmed because downloadImages joins it directly with fixed paths.
        AppState.setImagesUrl(readerConfig.getImagesUrl().trim());

        runStartupTask();
        getInstance().updateWidget();
        // With no account code, AccountDataEvent is posted at once. Otherwise two independent
        // lookups run, and each posts the event when it finishes, whether it succeeds or fails.
        // Subscribers can therefore receive it twice and must not assume both results are present
        // on the first.
        String accountCode = getReaderConfig().getAccountCode();

        if (accountCode == null || accountCode.equals("")) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new AccountDataEvent());
        } else {
            GetAccountUseCase getAccountUseCase = new GetAccountUseCase(JobExecutor.getInstance(), UiThread.getInstance());
            getAccountUseCase.setParams(accountCode);
            getAccountUseCase.execute(new DefaultObserver<AccountInfo>() {
                @Override
                public void onError(Throwable t) {
                    // A failed lookup clears the stored account info rather than keeping the
                    // previous value.
                    readerConfig.setAccountInfo(null);
                    AppState.setAccountInfo(null);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new AccountDataEvent());
                }

                @Override
                public void onNext(AccountInfo response) {
                    readerConfig.setAccountInfo(response);
                    AppState.setAccountInfo(readerConfig.getAccountInfo());
                    org.greenrobot.eventbus.EventBus.getDefault().post(new AccountDataEvent());
                }

                @Override
                public void onComplete() {

                }
            });

            GetAccountGroupUseCase getAccountGroupUseCase = new GetAccountGroupUseCase(JobExecutor.getInstance(), UiThread.getInstance());
            getAccountGroupUseCase.setParams(accountCode);
            getAccountGroupUseCase.execute(new DefaultObserver<AccountGroup>() {
                @Override
                public void onError(Throwable t) {
                    readerConfig.setAccountGroup(null);
                    AppState.setAccountGroup(null);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new AccountDataEvent());
                }

                @Override
                public void onNext(AccountGroup response) {
                    readerConfig.setAccountGroup(response);
                    AppState.setAccountGroup(readerConfig.getAccountGroup());
                    org.greenrobot.eventbus.EventBus.getDefault().post(new AccountDataEvent());
                }

                @Override
                public void onComplete() {

                }
            });

        }

        new DebugLogger().logInfo("Try connection success.");
    }

    /**
     * Starts BatteryService when TrackingSettings enables it and stops it otherwise, keeping
     * batteryServiceRunning in step with the last request made.
     */
    private void updateBatteryService() {
        Intent serviceIntent = new Intent(this, BatteryService.class);
        if (TrackingSettings.isBatteryServiceEnabled()) {
            batteryServiceRunning = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } else {
            stopService(serviceIntent);
            batteryServiceRunning = false;
        }
    }

    /**
     * Built from the login response persisted in AppState rather than from the dealer list in
     * configStore, so it reflects the last login even before a new one.
     */
    public static GeofenceConfig getGeofenceConfig() {
        Session session = AppState.getLoginResponse();
        return new GeofenceConfig(session.getAccountConfig().getGeofenceName(),
                session.getAccountConfig().getGeofenceDispersion(),
                session.getAccountConfig().getGeofenceCoords());
    }

    /**
     * Reruns the geofence task only when an earlier run recorded a permission error in CONFIG and
     * background location has since been granted; otherwise it does nothing.
     */
    public static void checkGeofencePermission() {
        if (instance.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).getBoolean("GEOFENCE_PERMISSION_ERROR", false)
                && ContextCompat.checkSelfPermission(instance, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            new GeofenceTask().execute(null);
        }
    }

    /**
     * Opens the alarm map for the held alarm only when the app is in the foreground and an alarm
     * is still pending. After the activity starts both markers are cleared, so the same alarm is
     * not shown twice. NEW_TASK is needed because the activity is started from the application
     * context.
     */
    public void showPendingAlarm() {
        if (listener.isInForeground() && alarmPending) {
            Alarm alarm = pendingAlarm;
            if (alarm != null) {
                AlarmState.setCurrentAlarm(alarm.getAlarm());

                Intent mapIntent = new Intent(this, MapAlarmsActivity.class);

                mapIntent.putExtra("code", pendingAlarm.getCode());
                mapIntent.putExtra("cancelCode", pendingAlarm.getCancelCode());
                mapIntent.putExtra("alarm", pendingAlarm.getAlarm());

                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(mapIntent);
                alarmPending = false;
                pendingAlarm = null;
            }
        }
    }



    /**
     * Listener for the custom bus. At or above alarmThreshold it starts an SOS alarm with the
     * reader's SOS codes, a newly registered alarm-handler request as the queue id, and the
     * current packet id.
     */
    private void triggerAlarmIfNeeded(int count) {
        if (count >= alarmThreshold) {
            startAlarmService(AlarmType.SOS, getReaderConfig().getSosAlarmCode(),
                    getReaderConfig().getSosCancelAlarmCode(),
                    ServiceClient.getInstance().register(new ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))),
                    getInstance().savePacketId());

        }
    }

    /**
     * Same SOS start without the threshold, used when the power-button service cannot be started
     * in the foreground.
     */
    private void startAlarmFallback() {
        startAlarmService(AlarmType.SOS, getReaderConfig().getSosAlarmCode(),
                getReaderConfig().getSosCancelAlarmCode(),
                ServiceClient.getInstance().register(new ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))),
                savePacketId());
    }

    /**
     * Enqueues at most one tracking worker. It runs expedited when quota allows and otherwise as
     * ordinary work, as RUN_AS_NON_EXPEDITED_WORK_REQUEST specifies.
     */
    private void scheduleTrackingWorker() {
        if (!workerScheduled) {
            workerScheduled = true;
            trackingWorkRequest = new OneTimeWorkRequest.Builder(WorkerTrackingLocation.class)
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
            workManager = WorkManager.getInstance(this);
            workManager.enqueue(trackingWorkRequest);
        }
    }

    public void setPanicEnabled(boolean panicEnabled) {
        this.panicEnabled = panicEnabled;
    }

    public boolean isPanicEnabled() {
        return panicEnabled;
    }

    /**
     * Hands everything to AlarmBackgroundService as the extras ALARM, CODE, CANCEL_CODE, QUEUE_ID
     * and PACKET_ID; from Android 8.0 on the service is started in the foreground.
     */
    public void startAlarmService(String alarm, String code,
                                  String cancelCode, long queueId, int packetId) {
        Intent alarmIntent = new Intent(this, AlarmBackgroundService.class);

        alarmIntent.putExtra("ALARM", alarm);
        alarmIntent.putExtra("CODE", code);
        alarmIntent.putExtra("CANCEL_CODE", cancelCode);
        alarmIntent.putExtra("QUEUE_ID", queueId);
        alarmIntent.putExtra("PACKET_ID", packetId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(alarmIntent);
        } else {
            startService(alarmIntent);
        }
    }

    /**
     * When tracking ran through the worker, both flags are set; the tracker is then stopped
     * directly and both flags are cleared. When only the service flag is set, a
     * STOP_TRACKING_SERVICE broadcast is sent and the flag is left unchanged here. With the flag
     * unset nothing happens.
     */
    public void stopBackgroundService() {
        if (isBackgroundServiceRunning() && workerScheduled) {
            setBackgroundServiceRunning(false);
            workerScheduled = false;
            trackingService.stop();
        } else {
            if (isBackgroundServiceRunning()) {
                Intent stopTrackingIntent = new Intent();
                stopTrackingIntent.setAction("com.renvatro.android.smartpanicsNG.STOP_TRACKING_SERVICE");
                sendBroadcast(stopTrackingIntent);
            }
        }
    }

    public void stopOnMyWayService() {
        Intent stopOnMyWayServiceIntent = new Intent(this,
                OnMyWayService.class);
        // stopService simply returns false when the service is not running, so this can be called
        // without checking first.
        stopService(stopOnMyWayServiceIntent);
    }

    public void togglePowerButtonService() {

        // Driven by the stored sosOnPowerButton setting: 1 starts the listener and any other value
        // stops it.
        if (configStore.getSosOnPowerButton() == 1) {
            startPowerButtonService();
        } else {
            stopPowerButtonService();
        }

    }


    public void setHomeActivity(HomeActivity homeActivity) {
        homeActivityRef = new WeakReference<>(homeActivity);
    }

    /**
     * Power-button listening runs inside TrackingNewService. If the service flag is already set, a
     * START_POWERBTN_SERVICE broadcast asks the running service to enable it; otherwise the
     * service is started with that action. The flag is set before the start attempt and stays set
     * if the attempt fails.
     */
    public void startPowerButtonService() {

        Log.d("PanicBtn:", "startPowerButtonListenerService: ");
        Log.i("YOLOLog", "SGApplication - startPowerButtonListenerService - service running? -> " + isBackgroundServiceRunning());
        if (isBackgroundServiceRunning()) {
            Intent check = new Intent();
            check.setAction("com.renvatro.android.smartpanicsNG.START_POWERBTN_SERVICE");
            sendBroadcast(check);
        } else {
            Intent startServiceIntent = new Intent(this, TrackingNewService.class);
            startServiceIntent.setAction("com.renvatro.android.smartpanicsNG.START_POWERBTN_SERVICE");

            setBackgroundServiceRunning(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(startServiceIntent);
            } else {
                try {
                    Log.d("PanicBtn:", "startForegroundService");
                    Log.i("YOLOLog", "SGApplication - startForegroundService");
                    startForegroundService(startServiceIntent);
                } catch (Exception ex) {
                    // When the foreground start is refused, tracking falls back to the worker and
                    // an SOS alarm is started immediately.
                    Log.d("PanicBtn:", "startTrackingWorkerRequest");
                    Log.i("YOLOLog", "SGApplication - startTrackingWorkerRequest");
                    scheduleTrackingWorker();
                    startAlarmFallback();
                }
            }
        }

    }

    public void stopPowerButtonService() {
        // Sends the stop broadcast only when the flag says the service was started; the flag
        // itself is not changed here.
        if (isBackgroundServiceRunning()) {
            Intent stopPowerBtnServiceIntent = new Intent();
            stopPowerBtnServiceIntent.setAction("com.renvatro.android.smartpanicsNG.STOP_POWERBTN_SERVICE");
            sendBroadcast(stopPowerBtnServiceIntent);
        }
    }

    public boolean isBackgroundServiceRunning() {

        Log.d("@-RenvaTroApp", "isBackgroundServiceRunning: " + backgroundServiceRunning);
        return backgroundServiceRunning;
    }

    public void setBackgroundServiceRunning(boolean running) {

        Log.d("@-RenvaTroApp", "setBackgroundServiceRunning: " + running);
        this.backgroundServiceRunning = running;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothEnabled;
    }


    /**
     * Reads the whole queue; each event keeps its row _id as a string so that removeDelayedEvent
     * can delete it later.
     */
    public ArrayList<DelayedEvent> getDelayedEvents() {
        ArrayList<DelayedEvent> delayedEvents = new ArrayList<>();

        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        Cursor cursor = databaseHelper.query("delayed_events_queue", null, null);
        if (cursor.moveToFirst()) {
            do {
                DelayedEvent delayedEvent = new DelayedEvent();
                delayedEvent.setDbId(String.valueOf(cursor.getInt(cursor
                        .getColumnIndex("_id"))));
                delayedEvent.setType(cursor.getInt(cursor
                        .getColumnIndex("type")));
                delayedEvent.setData(cursor.getString(cursor
                        .getColumnIndex("data")));

                delayedEvents.add(delayedEvent);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        databaseHelper.close();

        return delayedEvents;
    }

    /**
     * Reads, increments and writes back with a synchronous commit: a stored 41 becomes 42 and 42
     * is returned, and with nothing stored the first value is 1.
     */
    public long nextSequence() {
        SharedPreferences pref = getSharedPreferences(Constants.SEQUENCE_PREFS, Context.MODE_PRIVATE);
        long sequence = pref.getLong("sequence", 0L) + 1;
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("sequence", sequence);
        editor.commit();

        return sequence;

    }

    /**
     * Passes the caller's extras unchanged to OnMyWayService, started as a foreground service from
     * Android 8.0 on.
     */
    public void startOnMyWayService(Bundle extrasBundle) {
        Intent startServiceIntent = new Intent(this, OnMyWayService.class);
        startServiceIntent.putExtras(extrasBundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startServiceIntent);
        } else {
            startService(startServiceIntent);
        }
    }

    /**
     * If the flag says tracking is running, a CHECK_TRACKING_SERVICE broadcast is sent instead of
     * starting anything. Otherwise the flag is set and TrackingNewService is started. With
     * foreground true the Android version decides; with foreground false a foreground start is
     * tried and the worker takes over when it throws. updateTrackingState calls it with false.
     */
    public void startTracking(boolean foreground) {
        if (crashlogger != null)
            crashlogger.setCustomKey("App is in Foreground: ", listener.isInForeground());
        if (isBackgroundServiceRunning()) {
            Intent check = new Intent();
            check.setAction("com.renvatro.android.smartpanicsNG.CHECK_TRACKING_SERVICE");
            sendBroadcast(check);
        } else {
            Intent startServiceIntent = new Intent(this, TrackingNewService.class);
            startServiceIntent.setAction("com.renvatro.android.smartpanicsNG.START_TRACKING_SERVICE");

            setBackgroundServiceRunning(true);
            if (foreground) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 12 on, a foreground service is not started here: the tracking
                    // worker runs instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        startForegroundService(startServiceIntent);
                    } else {
                        scheduleTrackingWorker();
                    }
                } else {
                    startService(startServiceIntent);
                }

            } else {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    startService(startServiceIntent);
                } else {
                    try {
                        startForegroundService(startServiceIntent);
                    } catch (Exception ex) {
                        scheduleTrackingWorker();
                    }
                }
            }

        }
    }

    /**
     * Writes all four counters in one synchronous commit; the four SECURITY getters read them
     * back.
     */
    public void saveSecurityCounters(int appStarts, int alarmStarts,
                                     int alarmRestoration, int configuration) {

        SharedPreferences settings = getSharedPreferences(
                "SECURITY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("APP_STARTS", appStarts);
        editor.putInt("ALARM_STARTS", alarmStarts);
        editor.putInt("ALARM_RESTORATION", alarmRestoration);
        editor.putInt("CONFIGURATION", configuration);

        editor.commit();

    }

    /**
     * Queues three downloads (logo, background and marker) from the configured images URL; only
     * the background and marker paths pass through UrlUtils.appendQuery. If the thread pool
     * rejects the task, the exception is printed and no download runs.
     */
    public void downloadImages(ImageDownloadListener listener) {
        ImageDownload logo = new ImageDownload("",
                Constants.LOGO_FILE,
                readerConfig.getImagesUrl().trim() + Constants.LOGO_URL, 0);
        ImageDownload backgroundImage = new ImageDownload("",
                Constants.BACKGROUND_FILE,
                readerConfig.getImagesUrl().trim() + UrlUtils.appendQuery(Constants.BACKGROUND_URL),
                1);
        ImageDownload marker = new ImageDownload("",
                Constants.MARKER_FILE,
                readerConfig.getImagesUrl().trim() + UrlUtils.appendQuery(Constants.MARKER_URL),
                1);

        try {
            new ImageDownloadTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ImageDownload[]{logo, backgroundImage, marker});
        } catch (RejectedExecutionException ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Rebuilds every cached image from the files on disk, starting from null each time. Decoding
     * failures, including OutOfMemoryError, leave the affected drawable null instead of crashing
     * startup.
     */
    public void loadImages() {
        backgroundDrawable = null;
        thumbnailDrawable = null;
        bitmap = null;
        logoDrawable = null;
        try {
            File file = new File(Constants.BACKGROUND_FILE);
            if (file.exists()) {
                // The background file is decoded twice, once for the background and once for the
                // thumbnail; a file that does not decode leaves both null.
                backgroundDrawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                if (backgroundDrawable.getBitmap() == null) {
                    backgroundDrawable = null;
                }

                thumbnailDrawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                if (thumbnailDrawable.getBitmap() == null) {
                    thumbnailDrawable = null;
                }
            }
        } catch (Exception | OutOfMemoryError | ExceptionInInitializerError e) {
            backgroundDrawable = null;
            thumbnailDrawable = null;
        }

        // The marker starts as the bundled truck resource and is replaced by the downloaded file
        // when one exists. If that decode throws, the resource stays; a file that decodes to null
        // leaves bitmap null, since decodeFile returns null when it cannot decode.
        bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.truck);
        try {
            File file = new File(Constants.MARKER_FILE);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (Exception | OutOfMemoryError | ExceptionInInitializerError e) {
            e.printStackTrace();
        }
        // The logo is loaded only when there is no background image, so getLogoDrawable is null
        // whenever a background is shown.
        if (backgroundDrawable == null) {
            try {
                File file = new File(Constants.LOGO_FILE);
                if (file.exists()) {
                    logoDrawable = new BitmapDrawable(getResources(), file.getAbsolutePath());
                    if (logoDrawable.getBitmap() == null) {
                        logoDrawable = null;
                    }

                }
            } catch (Exception | OutOfMemoryError | ExceptionInInitializerError e) {
                logoDrawable = null;
            }
        }
    }

    public BitmapDrawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public BitmapDrawable getLogoDrawable() {
        return logoDrawable;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public long getNextAttempt() {
        SharedPreferences preferences = getSharedPreferences(
                "HEART_BEAT", Context.MODE_PRIVATE);

        // Defaults to 0, which always lies in the past, so the first scheduleHeartBeat computes a
        // fresh time.
        return preferences.getLong("NEXT_ATTEMPT", 0);
    }

    public long getLastSent() {
        return lastSentTime;
    }

    public void setLastSent(long lastSentTime) {
        this.lastSentTime = lastSentTime;
    }

    /**
     * Startup loader, called from onCreate after the preference stores are initialised. It reads
     * each table into memory in turn, and where a table holds several rows the last row read wins.
     * It then restores login-derived settings from AppState and schedules pending-event delivery.
     * Unless LaunchState disables services, it also starts or stops the power-button and tracking
     * services from the loaded settings.
     */
    public void loadAllData() {
        loadImages();
        DatabaseHelper dbhelper = new DatabaseHelper(instance);
        // Cleared before reading so the list matches the table.
        configStore.getContacts().clear();
        Cursor cursor = dbhelper.query("contacts", null, null);
        if (cursor.moveToFirst()) {
            do {
                Contact contact = new Contact(cursor.getInt(cursor
                        .getColumnIndex("_id")), cursor.getString(cursor
                        .getColumnIndex("name")), cursor.getString(cursor
                        .getColumnIndex("number")), cursor.getInt(cursor
                        .getColumnIndex("phoneCall")), cursor.getInt(cursor
                        .getColumnIndex("sms")), cursor.getInt(cursor
                        .getColumnIndex("sosAlarm")), cursor.getInt(cursor
                        .getColumnIndex("fireAlarm")), cursor.getInt(cursor
                        .getColumnIndex("emergencyAlarm")),
                        cursor.getInt(cursor
                                .getColumnIndex("onMyWayAlarm")));

                configStore.getContacts().add(contact);

            } while (cursor.moveToNext());
        }


        if (!cursor.isClosed()) {
            cursor.close();
        }

        if (!serverSyncDisabled) {
            cursor = dbhelper.query("server", null, null);
            if (cursor.moveToFirst()) {
                do {
                    serverConfig.setIp(cursor.getString(cursor
                            .getColumnIndex("ip")));
                    // The port is read as an integer and turned back into text.
                    serverConfig.setPort(String.valueOf(cursor.getInt(cursor
                            .getColumnIndex("port"))));
                    serverConfig.setName(cursor.getString(cursor
                            .getColumnIndex("name")));
                    serverConfig.setPhone(cursor.getString(cursor
                            .getColumnIndex("phone")));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        cursor = dbhelper.query("configuration", null, null);
        if (cursor.moveToFirst()) {
            do {
                String pinValue = cursor.getString(cursor
                        .getColumnIndex("pin"));

                // Older databases store the PIN itself; only whether one is set is kept
                if (pinValue.equals("false")
                        || pinValue.equals("true")) {
                    // Outcomes of this conversion: a stored "1234" becomes "true" and an empty
                    // value "false".
                    configStore.setPin(pinValue);
                } else {
                    if (!pinValue.equals("")) {
                        configStore.setPin("true");

                    } else {
                        configStore.setPin("false");
                    }

                }

                // A stored timer of 0 leaves configStore's current timer in place.
                if (cursor.getInt(cursor.getColumnIndex("timer")) != 0)
                    configStore.setTimer(cursor.getInt(cursor
                            .getColumnIndex("timer")));

                configStore.setBackground(cursor.getInt(cursor
                        .getColumnIndex("background")));

                configStore.setSound(cursor.getInt(cursor
                        .getColumnIndex("sound")));

                configStore.setSosOnPowerButton(cursor.getInt(cursor
                        .getColumnIndex("sosOnPowerButton")));

                configStore.setRepeatSound(cursor.getInt(cursor
                        .getColumnIndex("repeatSound")));

            } while (cursor.moveToNext());
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbhelper.query("language", null, null);
        if (cursor.moveToFirst()) {
            do {
                language = new Language(cursor.getString(cursor
                        .getColumnIndex("language")), cursor.getString(cursor
                        .getColumnIndex("code")));

            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // Without a stored row, the device locale's language code is used with an empty language
        // name; on a device set to Spanish that code is "es".
        if (language != null) {
            setLanguageCode(language.getCode());
        } else {
            String lang = getResources().getConfiguration().locale.getLanguage();
            language = new Language("", lang);
            setLanguageCode(language.getCode());
        }

        cursor = dbhelper.query("reader", null, null);
        if (cursor.moveToFirst()) {
            do {
                // The IP is trimmed on load, in the same way setLoginResponse trims it before
                // saving.
                readerConfig.setIp(cursor.getString(
                        cursor.getColumnIndex("ip")).trim()
                );
                readerConfig.setPort(String.valueOf(cursor.getInt(cursor
                        .getColumnIndex("port"))));
                readerConfig.setEmail(cursor.getString(cursor
                        .getColumnIndex("email")));
                readerConfig.setMessagePhone(cursor.getString(cursor
                        .getColumnIndex("messagePhone")));
                readerConfig.setCallPhone(cursor.getString(cursor
                        .getColumnIndex("callPhone")));
                readerConfig.setSosAlarmCode(cursor.getString(cursor
                        .getColumnIndex("sosAlarmCode")));
                readerConfig.setSosCancelAlarmCode(cursor.getString(cursor
                        .getColumnIndex("sosCancelAlarmCode")));
                readerConfig.setAssistanceAlarmCode(cursor.getString(cursor
                        .getColumnIndex("assistanceAlarmCode")));
                readerConfig.setAssistanceCancelAlarmCode(cursor.getString(cursor
                        .getColumnIndex("assistanceCancelAlarmCode")));
                readerConfig.setFireAlarmCode(cursor.getString(cursor
                        .getColumnIndex("fireAlarmCode")));
                readerConfig.setFireCancelAlarmCode(cursor.getString(cursor
                        .getColumnIndex("fireCancelAlarmCode")));
                readerConfig.setTestAlarmCode(cursor.getString(cursor
                        .getColumnIndex("testAlarmCode")));
                readerConfig.setBtnFire(cursor.getString(cursor
                        .getColumnIndex("btnFire")));
                readerConfig.setBtnAssistance(cursor.getString(cursor
                        .getColumnIndex("btnAssistance")));
                readerConfig.setSosDelayedTimerStartCode(cursor.getString(cursor
                        .getColumnIndex("sosDelayedTimerStartCode")));
                readerConfig.setSosDelayedTimerCancelCode(cursor.getString(cursor
                        .getColumnIndex("sosDelayedTimerCancelCode")));
                readerConfig.setSosDelayedRestorationCode(cursor.getString(cursor
                        .getColumnIndex("sosDelayedRestorationCode")));
                readerConfig.setSosDelayedCode(cursor.getString(cursor
                        .getColumnIndex("sosDelayedCode")));
                readerConfig.setSosDelayedNowCode(cursor.getString(cursor
                        .getColumnIndex("sosDelayedNowCode")));
                readerConfig.setSosDelayedMinCode(cursor.getString(cursor
                        .getColumnIndex("sosDelayedMinCode")));
                readerConfig.setAccountId(cursor.getString(cursor
                        .getColumnIndex("accountId")));
                readerConfig.setGrupoId(cursor.getString(cursor
                        .getColumnIndex("grupoId")));
                readerConfig.setEnvioAudioAuto(cursor.getString(cursor
                        .getColumnIndex("envioAudioAuto")));
                readerConfig.setEnvioVideoAuto(cursor.getString(cursor
                        .getColumnIndex("envioVideoAuto")));
            } while (cursor.moveToNext());

        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Load all alerts
        cursor = dbhelper.query("alerts", null, null);
        // Alerts reach readerConfig only when slot 1 has a name. Otherwise, or with an empty
        // table, the alert list is null, which also stops runStartupTask from downloading icons.
        if (cursor.moveToFirst()) {
            do {
                String firstName = cursor.getString(cursor
                        .getColumnIndex("btn_nombre_1"));

                if (firstName != null && !firstName.equals("")) {

                    ArrayList<AlertItem> listAlerts = new ArrayList<>();

                    // Twelve slots are read, so any slot past 12 is not read back.
                    for (int i = 1; i <= 12; i++) {
                        String nombre = cursor.getString(cursor
                                .getColumnIndex("btn_nombre_" + i));

                        // Empty slots are skipped, so a gap left by an unnamed alert closes up:
                        // slots 1 and 3 become list positions 0 and 1.
                        if (nombre != null && !nombre.equals("")) {
                            AlertItem alertItem = new AlertItem(
                                    cursor.getString(cursor.getColumnIndex("btn_nombre_" + i)),
                                    cursor.getString(cursor.getColumnIndex("btn_formato_" + i)),
                                    cursor.getString(cursor.getColumnIndex("btn_url_" + i)),
                                    cursor.getInt(cursor.getColumnIndex("btn_target_" + i))
                            );

                            listAlerts.add(alertItem);
                            Log.d("@-RenvaTroApp", "ALERTA URL: " + alertItem.getUrl());
                        }
                    }
                    Log.d("@-RenvaTroApp", "ALERTAS: " + listAlerts.toString());

                    readerConfig.setAlerts(listAlerts);
                } else {
                    readerConfig.setAlerts(null);
                }

            } while (cursor.moveToNext());
        } else {
            readerConfig.setAlerts(null);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Restores the packet id that savePacketId last wrote.
        cursor = dbhelper.query("packetid", null, null);
        if (cursor.moveToFirst()) {
            do {
                configStore.setPacketId(cursor.getInt(cursor
                        .getColumnIndex("packetid")));
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        cursor = dbhelper.query("timerAlarm", null, null);
        if (cursor.moveToFirst()) {
            do {
                TimerAlarm timerAlarm = new TimerAlarm(
                        cursor.getInt(cursor
                                .getColumnIndex("time")),
                        cursor.getString(cursor
                                .getColumnIndex("sound")),
                        cursor.getInt(cursor
                                .getColumnIndex("background")));

                configStore.setTimerAlarm(timerAlarm);
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Load all geofenceDealers
        cursor = dbhelper.query("geocercaDealer", null, null);
        if (cursor.moveToFirst()) {
            do {
                String coords = cursor.getString(cursor.getColumnIndex("geocercaCoords"));
                String name = cursor.getString(cursor.getColumnIndex("geocercaName"));
                int dispersion = cursor.getInt(cursor.getColumnIndex("geocercaDispersion"));

                // Each stored dealer is added to configStore through the same call
                // setLoginResponse uses for the one in a Session.
                configStore.addGeofenceDealer(name, dispersion, coords);

            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // Settings without a reader-table column are restored from AppState, where
        // setLoginResponse stored them, so readerConfig is complete before any new login.
        readerConfig.setSosVisible(AppState.getSosVisible());
        readerConfig.setEmergencyVisible(AppState.getEmergencyVisible());
        readerConfig.setFireVisible(AppState.getFireVisible());
        readerConfig.setOnMyWayVisible(AppState.getOnMyWayVisible());
        readerConfig.setIAmHereVisible(AppState.getIAmHereVisible());
        readerConfig.setPanicConfirmation(AppState.getPanicConfirmation());
        readerConfig.setHereCancelAlarmCode(AppState.getHereCancelAlarmCode());
        readerConfig.setImagesUrl(AppState.getImagesUrl());
        readerConfig.setHereAlarmCode(AppState.getHereAlarmCode());
        readerConfig.setGeofenceInCode(AppState.getGeofenceInCode());
        readerConfig.setGeofenceOutCode(AppState.getGeofenceOutCode());
        readerConfig.setGeofenceRestoreCode(AppState.getGeofenceRestoreCode());
        readerConfig.setGeofenceInterval(AppState.getGeofenceInterval());
        readerConfig.setAlertIconsDownload(AppState.getAlertIconsDownload());
        readerConfig.setTrackingInterval(AppState.getTrackingInterval());
        readerConfig.setTrackingMode(AppState.getTrackingMode());
        readerConfig.setTrackingMinDistance(AppState.getTrackingMinDistance());
        readerConfig.setTrackingPriority(AppState.getTrackingPriority());
        readerConfig.setBatteryTracking(AppState.getBatteryTracking());
        readerConfig.setBatteryThreshold(AppState.getBatteryThreshold());
        readerConfig.setVideoRecording(AppState.getVideoRecording());
        readerConfig.setAudioDuration(AppState.getAudioDuration());
        readerConfig.setAudioRecording(AppState.getAudioRecording());
        readerConfig.setVideoDuration(AppState.getVideoDuration());
        readerConfig.setSilentMode(AppState.getSilentMode());
        readerConfig.setPanicSound(AppState.getPanicSound());
        readerConfig.setCallNumber(AppState.getCallNumber());
        readerConfig.setAlertsRefresh(AppState.getAlertsRefresh());
        readerConfig.setNotificationsEnabled(AppState.getNotificationsEnabled());
        readerConfig.setCallAfterAlarm(AppState.getCallAfterAlarm());
        readerConfig.setScreenLock(AppState.getScreenLock());
        readerConfig.setPanicMode(AppState.getPanicMode());
        readerConfig.setPanicDelay(AppState.getPanicDelay());
        readerConfig.setPanicVibration(AppState.getPanicVibration());

        readerConfig.setAccountInfo(AppState.getAccountInfo());
        readerConfig.setAccountGroup(AppState.getAccountGroup());


        // The helper is closed only after every table has been read.
        dbhelper.close();

        // Delayed events get a delivery attempt three minutes after startup.
        scheduleSendPendingEvent(3);

        // Services are left alone when LaunchState marks them disabled; otherwise the stored
        // settings decide.
        if (!LaunchState.isServicesDisabled()) {
            togglePowerButtonService();
            updateTrackingState();
        }

    }


    public void updateTrackingState() {

        // Tracking mode 2 starts tracking with foreground set to false; any other mode stops it.
        if (getReaderConfig().getTrackingMode() == 2) {
            getInstance().startTracking(false);
        } else {
            getInstance().stopBackgroundService();
        }
    }

    /**
     * Reads every destination; coordinates are stored as text and parsed, so a non-numeric value
     * throws NumberFormatException.
     */
    public List<Destination> getDestinations() {
        DatabaseHelper databaseHelper = new DatabaseHelper(instance);
        Destination destination;
        Cursor cursor = databaseHelper.query("destination_address",
                null, null);
        List<Destination> destinations = new ArrayList<Destination>();

        if (cursor.moveToFirst()) {
            do {
                destination = new Destination(
                        cursor.getInt(cursor.getColumnIndex("_id")), cursor
                        .getString(cursor.getColumnIndex("name")), Double
                        .parseDouble(cursor.getString(cursor
                                .getColumnIndex("longitude"))), Double
                        .parseDouble(cursor.getString(cursor
                                .getColumnIndex("latitude"))), cursor
                        .getString(cursor.getColumnIndex("address")));

                destinations.add(destination);

            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        databaseHelper.close();
        return destinations;

    }

    public void setSmsBackupEnabled(int enabled) {
        SharedPreferences prefs = getSharedPreferences(
                Constants.SMS_BACKUP_PREFS, MODE_PRIVATE);

        // Logs only when the value changes; 1 is logged as ENABLED and any other value as
        // DISABLED, while the raw integer is what gets stored.
        if (enabled != prefs.getInt("enabled", 0)) {
            new DebugLogger().logDebug("SMS Backup is now "
                    .concat(enabled == 1 ? "ENABLED" : "DISABLED"));
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("enabled", enabled);
        editor.commit();
    }

    public int getSmsBackupEnabled() {
        // Returns 0 when nothing has been stored yet.
        return getSharedPreferences(
                Constants.SMS_BACKUP_PREFS, MODE_PRIVATE).getInt(
                "enabled", 0);
    }

    /**
     * This flag and the parameter-unread flag below are written with synchronous commits.
     */
    public void setEventsProcessed(boolean processed) {
        SharedPreferences settings = getSharedPreferences(
                "EVENTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("EVENTS_PROCESSED", processed);
        editor.commit();
    }

    public void setParameterUnread(boolean unread) {
        SharedPreferences settings = getSharedPreferences(
                "PARAMETER_NOTIFICATIONS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("PARAMETER_HERE_NOTIFICATION_UNREAD", unread);
        editor.commit();
    }

    public boolean areEventsProcessed() {
        SharedPreferences settings = getSharedPreferences(
                "EVENTS", Context.MODE_PRIVATE);

        // Defaults to true, so with nothing stored, events count as processed.
        return settings.getBoolean("EVENTS_PROCESSED", true);
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public IdGenerator getIdGenerator() {
        return idGenerator;
    }

    public Context getAppContext() {
        return appContext;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Called by the greenrobot bus for every posted Alarm, on the posting thread by default. The
     * alarm is held and marked pending, then shown at once if the app is in the foreground;
     * otherwise it waits for a later showPendingAlarm call. A null alarm changes nothing.
     */
    @Subscribe
    public void checkAlarm(Alarm alarm) {

        if (alarm != null) {
            pendingAlarm = alarm;
            alarmPending = true;

            if (listener.isInForeground())
                showPendingAlarm();
        }

    }

    /**
     * APPLICATION AND ACTIVITIES INTERFACES
     */
    public interface ActivityListener {

        /**
         * Single callback a screen registers through setListener; this class only stores it, and
         * only weakly.
         */
        void onRefresh();

    }

    public ActivityListener getListener() {
        // setListener must have been called first, and the result is null once the registered
        // listener has been collected.
        return mListener.get();
    }

    public void setListener(ActivityListener listener) {
        this.mListener = new WeakReference<>(listener);
    }

    public static ReaderConfig getReaderConfig() {
        return readerConfig;
    }

    public static RenvaTroApplication getInstance() {
        return instance;
    }

    public static ConfigStore getConfigStore() {
        return configStore;
    }

    public static ServerConfig getServerConfig() {
        return serverConfig;
    }

    public static Session getLoginData() {
        // Falls back to the persisted login when none has happened in this process, and stays null
        // when no login is stored either.
        if (loginData == null)
            loginData = AppState.getLoginResponse();
        return loginData;
    }

    public static DeviceInfo getDeviceInfo() {
        // Built fresh from configStore on each call, so it reflects the current IMEI and device
        // id.
        return new DeviceInfo(configStore.getImei(), configStore.getDeviceId());
    }

    /**
     * Called each time the app comes to the foreground: location is asked for again when it is
     * still missing or turned off.
     */
    public static void requestBackgroundLocation() {
        // Setting the flag again lets checkLocationPermission ask once more; the check itself
        // decides whether asking is needed.
        instance.locationRequestPending = true;
        instance.checkLocationPermission();
    }

    public EventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * This getter and the two lock getters below read straight from readerConfig, which a login or
     * loadAllData fills.
     */
    public int getPriority() {
        return readerConfig.getPriority();
    }

    public int getAlarmLock() {
        return readerConfig.getAlarmLock();
    }

    public int getSettingsLock() {
        return readerConfig.getSettingsLock();
    }

    public boolean isAlarmInProgress() {
        // The same flag that checkAlarm sets; setAlarmInProgress lets other code mark an alarm as
        // running or finished.
        return alarmPending;
    }

    public void setAlarmInProgress(boolean inProgress) {
        alarmPending = inProgress;
    }

    public void saveCredentials(String user, String password, String name, String email) {
        LoginStore.saveCredentials(user, password, name, email);
    }

    public void clearCredentials() {
        LoginStore.clearCredentials();
    }

    /**
     * Does nothing until a server IP is configured. Otherwise it asks for location when both the
     * fine and the coarse permission are missing, or when location is switched off, and only while
     * the pending flag is set; fine permission granted with location off still asks. The flag is
     * then cleared, so it asks at most once per foregrounding.
     */
    private void checkLocationPermission() {
        if (getServerConfig().getIp() != null) {
            // A new alarm-handler request is registered with ServiceClient on every call, before
            // it is known whether location will be requested.
            LocationProviderIntentReceiver receiver = LocationProviderIntentReceiver.newInstance(ServiceClient.getInstance()
                    .register(new ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))));
            if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    || !receiver.isLocationEnabled(instance)) && locationRequestPending) {
                receiver.requestLocation();
                locationRequestPending = false;
            }
        }
    }

    /**
     * APPLICATION AND ANDROID METHODS
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex right after the base context is attached and before onCreate, so
        // classes in secondary dex files can load on releases without built-in multidex support.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        // Startup order matters: the preference stores and static holders must exist before
        // loadAllData, and loadAllData must finish before the greenrobot registration and the
        // location check, which read the loaded configuration.
        super.onCreate();

        // Runs before instance is assigned, so getInstance returns null during the update check
        // and AppInitializer.
        UpdateChecker.check(getApplicationContext(), UpdateChecker.Status.LATEST, this);
        new AppInitializer(this).initialize();
        MainThreadDispatcher.init(getApplicationContext(), new Handler());
        instance = this;
        crashlogger = FirebaseApp.getApps(this).isEmpty() ? null : FirebaseCrashlytics.getInstance();
        trackingService = new LocationTracker(this);
        // The factory has to exist before WorkManager is first used, because
        // getWorkManagerConfiguration hands it over when WorkManager initialises on demand.
        workerFactory = new HiltWorkerFactory(trackingService);
        StartupInitializer.init(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Starts an alarm once enough detections are counted
        eventBus = new EventBus();
        // Each count the bus reports is passed to triggerAlarmIfNeeded.
        eventBus.setListener(this::triggerAlarmIfNeeded);


        LoginPreferences.init(this);
        configStore = new ConfigStore();
        // Replaces the readerConfig instance created at class load.
        readerConfig = new ReaderConfig();
        serverConfig = new ServerConfig();
        // Seeded with a random int in each process.
        idGenerator = new IdGenerator(new Random().nextInt());

        homeActivityRef = new WeakReference<>(new HomeActivity());


        // Map settings load from the default shared preferences, and the user agent is set to the
        // package name.
        MapConfig.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        MapConfig.getInstance().setUserAgent(getPackageName());

        // These stores are initialised before loadAllData, which reads AppState and LaunchState
        // through them.
        ConfigPreferences.init(this);
        AppStatePreferences.init(this);
        TrackingPreferences.init(this);
        SmsPreferences.init(this);
        LaunchPreferences.init(this);
        LanguagePreferences.init(this);
        NotificationPreferences.init(this);
        MediaPreferences.init(this);
        AlarmPreferences.init(this);

        loadAllData();

        // From here on checkAlarm receives every Alarm posted on the default bus.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        checkLocationPermission();

        // Kept in a field; what the callbacks do is defined in AppLifecycleCallbacks.
        registerActivityLifecycleCallbacks(lifecycleCallbacks = new AppLifecycleCallbacks());

        ProcessLifecycleOwner.get()
                .getLifecycle().addObserver(listener);


        // Once registered, cancel broadcasts reset alarmPending.
        registerCancelReceiver();

    }


    /**
     * Vibrates for 200 ms through the system Vibrator.
     */
    public void vibrate() {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200L);
    }

    @Override
    public void onTerminate() {

        // onTerminate runs only in emulated process environments and never on a production device,
        // so these unregistrations are not reached on a phone.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        unregisterReceiver(cancelAlarmBroadcastReceiver);
        super.onTerminate();
    }


    @Override
    public Configuration getWorkManagerConfiguration() {
        // Supplies the factory created in onCreate; WorkManager calls this when it initialises on
        // demand.
        return new Configuration.Builder()
                .setWorkerFactory(workerFactory)
                .build();
    }
}
