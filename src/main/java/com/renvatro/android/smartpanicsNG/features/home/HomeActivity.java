/*
 * Runs the home screen: a tabbed pager of feature fragments, and an overlay frame that takes the
 * pager's place to show function, settings, notification or push fragments. Alarms come from the
 * launch intent, a widget broadcast, a panic-button extra or the menus. Each passes an optional
 * access check and a code dialog before a map screen starts, and a denial or a missing code clears
 * the application's alarm-in-progress flag. Each resume walks a chain of permission dialogs and
 * reloads the session on the first resume or after six hours. A good login starts a loader chain
 * that onLoaded and onError move forward.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.ReaderConfig;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.MenuItem;
import com.renvatro.android.smartpanicsNG.domain.User;
import com.renvatro.android.smartpanicsNG.domain.UserPhoto;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragment;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.requestservice.RequestServiceFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.ShowWebViewActivity;
import com.renvatro.android.smartpanicsNG.features.view.CustomSwipeViewPager;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;
import com.renvatro.android.smartpanicsNG.receiver.BTAlarmReceiver;
import com.renvatro.android.smartpanicsNG.receiver.LocationProviderIntentReceiver;
import com.renvatro.android.smartpanicsNG.service.impl.SendMyLocationService;
import com.renvatro.android.smartpanicsNG.service.impl.RenvaTroMessagingService;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import accounts.AccountsFragment;

import alarms.AlarmItem;
import alarms.AlarmListFragment;

import alerts.AlertsFragment;

import base.BaseActivity;

import bluetooth.ConnectivityUtils;

import cameras.CamerasFragment;

import chat.ChatFragment;

import commands.CommandsFragment;

import credentials.Credentials;

import dialogs.CodeDialog;
import dialogs.CommandDialog;
import dialogs.ConfirmDialog;
import dialogs.LocationDialogFactory;
import dialogs.MenuDialog;
import dialogs.ValueCallback;

import executor.JobExecutor;

import group.GroupFragment;

import history.AlarmHistory;

import http.HttpCallback;
import http.HttpRequest;
import http.JsonUpload;

import images.UrlBuilder;

import inbox.InboxFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import license.LicenseUtils;

import loaders.EmailsLoader;
import loaders.GeofencesLoader;
import requests.LoginRequest;
import loaders.ModulesLoader;
import loaders.Reloadable;

import logging.DebugLogger;

import login.LoginTask;

import main.ConfigChangedEvent;
import main.HomePagerAdapter;
import main.ServiceStatus;

import model.FunctionItem;
import model.Session;

import network.RequestMode;

import notifications.NotificationCenterFragment;

import observer.DefaultObserver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import panic.PanicDialog;

import push.NotificationHelper;

import requests.AlarmRequest;
import requests.PhotoUploadRequest;
import requests.ServiceClient;
import requests.ServiceRequest;
import requests.UrlRequest;

import server.ServerParams;

import session.SessionManager;

import status.NetworkStatus;

import survey.SurveyFragment;

import thread.UiThread;

import titles.TitleFormatter;

import tracking.EventTracker;

import tracking.TrackingSettings;

import upload.UploadListener;
import upload.UploadTask;

import utils.AccessGuard;
import common.AlarmType;
import utils.FileUtils;
import utils.ImageResizer;
import utils.ImeiUtils;
import utils.MenuListener;
import utils.PermissionUtils;
import common.QueryBuilder;
import utils.ReceiverRegistrar;

import vehicles.MyVehiclesFragment;

/**
 * Besides the activity lifecycle, this class answers callbacks from the pager fragments, the
 * loaders and the location manager. Several views and the pager are held in static fields, so the
 * static helpers below work on the views of whichever instance last ran onCreate and bindViews.
 */
public class HomeActivity extends BaseActivity
        implements LocationListener, MenuListener, AlarmListFragment.Listener, Reloadable {
    /**
     * Tag for this class's Log calls; the "@-" prefix is followed by the simple class name.
     */
    public static final String LOG_TAG = "@-" + HomeActivity.class.getSimpleName();
    /**
     * Set true in onCreate and cleared at the end of onResume, so only the first resume after a
     * creation forces reloadSession. Because the field is static, a second instance resets it for
     * all instances.
     */
    public static boolean firstResume = false;
    /**
     * True from onCreate until onDestroy. It is static so that code outside the activity can read
     * it without holding a reference.
     */
    public static boolean active;

    /**
     * Created by showCommandDialog when an on-my-way broadcast arrives and none is open. The
     * receiver dismisses it and sets it back to null when the broadcast's time extra is empty, so
     * a null value means no dialog is on screen.
     */
    private CommandDialog commandDialog = null;
    ImageView trackingIcon;
    ImageView trackingDistanceIcon;
    /**
     * Static so that hideBluetoothIcon and the receivers can reach it without an instance. It
     * stays null until some instance runs bindViews.
     */
    static ImageView bluetoothIcon;
    /**
     * Static because updateNotificationBadge is static and swaps this icon's drawable between the
     * unread and read versions.
     */
    private static ImageView notifCenterIcon;
    /**
     * The overlay container that replaceFragment and pushFragment fill. When it is visible the
     * pager is hidden, and onBackPressed and the tab listener use its visibility to decide which
     * view is in front.
     */
    private static FrameLayout functionsFrame;
    private TextView nameView;
    private TextView phoneView;
    /**
     * The title shown before an overlay replaced it. onBackPressed restores it when the overlay's
     * back stack is empty. onMenuButtonClick saves it only while the pager is in front, so it
     * keeps the pager's title.
     */
    private String titleBackup;
    /**
     * The permission dialog now on screen, if any. onPause dismisses it, and checkPermissions
     * dismisses it once nothing is left to ask.
     */
    private Dialog currentDialog;

    /**
     * The first entry of the configured menu items, set only when that list is non-empty.
     * onAdditionalMenuClick reads it, and its layout is hidden when the list is empty.
     */
    private MenuItem firstMenuItem;
    private LinearLayout notifCenterLayout, additionalMenuLayout, technicalServiceLayout, commandsLayout, configLayout;
    private TextView additionalTitleView, technicalServiceText, commandsText;
    private ImageView additionalIconView;

    static ImageView navButtonView;
    private LinearLayout menuLayout;
    private ImageView closeButton;
    /**
     * Taken once, when the class is loaded, so every instance in the process shares the same
     * value.
     */
    static String sessionTimestamp = ImeiUtils.getTimestamp();
    private boolean navGroupRestored, navDrawerLearned;
    /**
     * Starts empty and is replaced by loadUserPhoto with the server row that matches this device's
     * IMEI. buildProfilePhotoName and linkPhotoToUser read its ids, so a photo upload before that
     * lookup finishes uses an empty user.
     */
    private User currentUser = new User();
    private ImageView photoView;
    /**
     * photoPath and photoSimpleName belong to the on-my-way camera picture set by
     * createPictureFile. The profile photo uses photoAbsolutePath and photoFileName instead, which
     * createProfilePhotoFile sets.
     */
    private String photoPath, photoSimpleName, customId;
    private String photoAbsolutePath;
    private String photoFileName;
    /**
     * The ServiceClient id registered for the latest profile-photo upload. onDestroy cancels it.
     */
    long uploadRequestId;
    /**
     * The request that links an uploaded photo to the user record. onDestroy cancels it if it was
     * ever created.
     */
    private JsonUpload uploadTask;

    /**
     * trackingDistance, trackingState and hideModeActive are copied from TrackingSettings in
     * updateTrackingViews, and they drive which tracking icons are shown.
     */
    private int trackingDistance;
    int trackingState;
    private boolean hideModeActive;
    boolean showLoginDialog = true;

    /**
     * The file that the camera app writes the on-my-way picture into. sendTakenPicture checks it
     * with FileUtils.isValid before broadcasting the path.
     */
    private File photoFile;

    private LocationManager locationManager;
    private BroadcastReceiver alarmReceiver;
    private BroadcastReceiver onMyWayReceiver;
    private BroadcastReceiver locationProviderReceiver;
    private EventTracker eventTracker;
    /**
     * The id returned when onCreate registers the alarm handler request with ServiceClient.
     * sendLicenseRejected executes its event on this id.
     */
    private long alarmRequestId;
    private ServiceStatus serviceStatus;
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;
    TabLayout tabLayout;
    TextView titleView;
    private NotificationHelper notificationHelper;

    /**
     * Static pager and adapter, shared with onActivityResult, onBackPressed and the static
     * returnToPager and showFunctionsTab. Each onCreate replaces them.
     */
    static HomePagerAdapter pagerAdapter;
    static CustomSwipeViewPager viewPager;
    /**
     * Written into the saved state bundle and read back in onCreate, so the value survives
     * recreation.
     */
    private int selectedNavGroup = 0;
    private int tabState = 0;
    boolean pendingLogin = false;
    boolean pendingNotif = false;
    boolean pendingCall = false;

    /**
     * The loader steps, in order. loadStep acts on 1, 2 and 3 only, so position 5 ends the chain
     * without starting a loader and without any further onLoaded or onError call.
     */
    private final int[] tabPositions = new int[]{1, 2, 3, 5};
    /**
     * Index into tabPositions of the step now loading. onLoginResult resets it to 0, and
     * loadNextStep moves it forward.
     */
    private int tabIndex = 0;
    /**
     * The countdown dialog for the on-my-way alarm. The on-my-way broadcast receiver dismisses it
     * and sets it to null before the command dialog takes over.
     */
    Dialog panicDialog = null;
    /**
     * Once the battery dialog is refused or cancelled, this stays true for the life of the
     * instance, and shouldAskBatteryPermission stops asking.
     */
    private boolean permissionDeclined = false;
    /**
     * Set elsewhere so that the next onResume moves the pager to the environment tab and then
     * clears the flag. Because the field is a static Boolean, one request is used up by one
     * resume.
     */
    public static Boolean pendingPagerSwitch = Boolean.FALSE;

    public interface BooleanCallback {
        void onResult(boolean value);
    }

    /**
     * Builds the profile photo's file name from the current user's account id and user id. For
     * example, account "12" and user "7" give "12_7.jpg". When either id is empty, a random UUID
     * name is used, so two uploads before the user lookup finishes never share a name.
     */
    private String buildProfilePhotoName() {
        if (currentUser.getUsuiIdCuenta().isEmpty() || currentUser.getUsuiId().isEmpty()) {
            return UUID.randomUUID().toString() + ".jpg";
        } else {
            return currentUser.getUsuiIdCuenta() + "_" + currentUser.getUsuiId() + ".jpg";
        }
    }


    /**
     * Maps an alarm type to its configured cancel code. Any type that is not primary, on-my-way or
     * secondary falls through to the tertiary cancel code. A null type throws, because equals is
     * called on it.
     */
    public static String getCancelCode(String alarmType) {
        if (alarmType.equals(AlarmType.PRIMARY)) {
            return RenvaTroApplication.getReaderConfig().getPrimaryCancelCode();
        } else if (alarmType.equals(AlarmType.ON_MY_WAY)) {
            return RenvaTroApplication.getReaderConfig().getOnMyWayCancelCode();
        } else if (alarmType.equals(AlarmType.SECONDARY)) {
            return RenvaTroApplication.getReaderConfig().getSecondaryCancelCode();
        } else {
            return RenvaTroApplication.getReaderConfig().getTertiaryCancelCode();
        }
    }

    /**
     * Returns the code sent for an alarm type. For primary, secondary and tertiary, a non-empty
     * override replaces the base code. On-my-way has no override. As in getCancelCode, unknown
     * types take the tertiary branch.
     */
    public static String getAlarmCode(String alarmType) {
        if (alarmType.equals(AlarmType.PRIMARY)) {
            if (RenvaTroApplication.getReaderConfig().getPrimaryCodeOverride().isEmpty()) {
                return RenvaTroApplication.getReaderConfig().getPrimaryCode();
            } else {
                return RenvaTroApplication.getReaderConfig().getPrimaryCodeOverride();
            }
        } else if (alarmType.equals(AlarmType.ON_MY_WAY)) {
            return RenvaTroApplication.getReaderConfig().getOnMyWayCode();
        } else if (alarmType.equals(AlarmType.SECONDARY)) {
            if (RenvaTroApplication.getReaderConfig().getSecondaryCodeOverride().isEmpty()) {
                return RenvaTroApplication.getReaderConfig().getSecondaryCode();
            } else {
                return RenvaTroApplication.getReaderConfig().getSecondaryCodeOverride();
            }
        } else {
            if (RenvaTroApplication.getReaderConfig().getTertiaryCodeOverride().isEmpty()) {
                return RenvaTroApplication.getReaderConfig().getTertiaryCode();
            } else {
                return RenvaTroApplication.getReaderConfig().getTertiaryCodeOverride();
            }
        }
    }

    /**
     * Logs the stop with the timestamp split into its first eight characters (yyyyMMdd) and the
     * next six (HHmmss), then finishes this activity only.
     */
    public void stopApplication() {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        new DebugLogger().logEvent("Application stop", timestamp.substring(0, 8),
                timestamp.substring(8, 14), "", "", "");

        finish();
    }

    /* LOGIN */
    private void loginWithCredentials(Credentials userCredentialsSuccess) {
        // Runs after a session reload when the login user differs from the server credentials.
        // Stored credentials are replaced and a session sync starts only when the session has both
        // user and license info and a non-empty name and email. Errors and completion are ignored.
        DefaultObserver<Session> loginCallback = new DefaultObserver<Session>() {

            @Override
            public void onNext(Session session) {
                if (session.getUserInfo() != null && session.getLicenseInfo() != null) {
                    String userName = session.getUserInfo().getName();
                    String userEmail = session.getUserInfo().getEmail();

                    if (userName != null && !userName.isEmpty() && userEmail != null && !userEmail.isEmpty()) {
                        RenvaTroApplication.getInstance().clearCredentials();
                        RenvaTroApplication.getInstance()
                                .saveCredentials(userCredentialsSuccess.getUser(), userCredentialsSuccess.getPassword(),
                                        userName, userEmail);

                        SessionManager.sync();
                    }
                }

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };

        // The request runs on JobExecutor and posts its result through UiThread. It logs in with
        // the user's credentials but authenticates to the server with the server config's own user
        // and password.
        LoginRequest loginRequest = new LoginRequest(JobExecutor.getInstance(),
                UiThread.getInstance(),
                userCredentialsSuccess.getUser(),
                userCredentialsSuccess.getPassword());

        ServerParams sp = new ServerParams(RenvaTroApplication.getServerConfig().getUser(),
                RenvaTroApplication.getServerConfig().getPassword());
        loginRequest.setServerParams(sp);

        loginRequest.execute(loginCallback);
    }

    /**
     * Works only after some instance has run bindViews, since the static field is null before
     * that.
     */
    public static void hideBluetoothIcon() {
        bluetoothIcon.setVisibility(View.GONE);
    }

    /**
     * Stores the configured license text as accepted, so checkLicense no longer shows the terms.
     * It also resets lastSent, so the six-hour reload timer in onResume starts again from now.
     */
    private void onAcceptLicenseClick(View view) {
        LicenseUtils.setAcceptedLicense(RenvaTroApplication.getReaderConfig().getLicense());
        RenvaTroApplication.getInstance().setLastSent(System.currentTimeMillis());
        findViewById(R.id.rlTerms).setVisibility(View.GONE);
    }

    /**
     * Shows the rejection confirmation, which ends in sendLicenseRejected only if the user
     * confirms.
     */
    private void onCancelLicenseClick(View view) {
        runOnUiThread(this::showRejectLicenseDialog);
    }

    /**
     * Called once from onCreate after bindViews, because both buttons live in the terms panel that
     * checkLicense reveals.
     */
    private void setUpLicenseButtons() {
        findViewById(R.id.btnOk).setOnClickListener(this::onAcceptLicenseClick);
        findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelLicenseClick);
    }

    /**
     * Request code 1888 comes from takePicture, 1235 from takeProfilePhoto and 1889 from
     * pickImageFromGallery. Only RESULT_OK continues each flow. A failed 1235 shows an error
     * toast, while a cancelled 1888 or 1889 does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file chooser request is not handled here. It is forwarded to whichever pager fragment
        // is currently shown, and only on success.
        if (requestCode == WebViewBase.FILE_CHOOSER_REQUEST && resultCode == RESULT_OK) {
            Fragment fragment = pagerAdapter.getFragment(viewPager, viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        // The camera app has already written to photoFile through EXTRA_OUTPUT, so the result
        // intent's data is not read. The picture is logged and handed to sendTakenPicture.
        if (requestCode == 1888 && resultCode == RESULT_OK) {
            String timestamp = ImeiUtils.getTimestamp();
            new DebugLogger().logEvent(AlarmType.ON_MY_WAY, timestamp.substring(0, 8),
                    timestamp.substring(8, 14), "PICTURE TAKEN: " + this.photoPath,
                    RenvaTroApplication.getInstance().getDeviceInfo(), "");

            sendTakenPicture();
        }
        // Here too the camera wrote straight to photoAbsolutePath, so the photo is shown and then
        // uploaded from that path.
        if (requestCode == 1235 && resultCode == RESULT_OK) {
            showProfilePhoto();
            uploadProfilePhoto(this.photoAbsolutePath);
        } else if (requestCode == 1889 && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri selectedImage = data.getData();
            String realPath = getRealPath(selectedImage);
            try {
                copyImage(realPath);
                showProfilePhoto();
                uploadProfilePhoto(this.photoAbsolutePath);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1235) {
            Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves a media URI to a filesystem path by reading the DATA column of the first row. The
     * cursor is closed in every case, including when the lookup throws.
     */
    public String getRealPath(Uri uri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * createProfilePhotoFile sets photoFileName and photoAbsolutePath as a side effect, so after
     * this call those fields point to the copy. The whole file moves in one transferTo call from
     * the source channel to the destination. Both streams are closed in the finally block even
     * when the copy fails.
     */
    public void copyImage(String realPath) throws IOException {
        FileInputStream is = null;
        FileOutputStream os = null;
        FileChannel src = null;
        FileChannel dst = null;

        is = new FileInputStream(new File(realPath));
        try {
            os = new FileOutputStream(createProfilePhotoFile());
            src = is.getChannel();
            dst = os.getChannel();
            src.transferTo(0, src.size(), dst);
        } finally {
            is.close();
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * The checks run in a fixed order: an open menu closes first, then the pager's own back
     * handling, then the overlay frame. One press undoes only one layer.
     */
    @Override
    public void onBackPressed() {
        Fragment f = pagerAdapter.getFragment(viewPager, viewPager.getCurrentItem());
        if (menuLayout.isShown()) {
            menuLayout.setVisibility(View.GONE);
        } else if (!functionsFrame.isShown()) {
            // A group tab with child fragments pops one child per press. Only an empty child back
            // stack ends the app.
            if (f instanceof GroupFragment) {
                FragmentManager childFm = ((GroupFragment) f).getChildFragmentManager();
                if (childFm.getBackStackEntryCount() <= 0) {
                    stopApplication();
                } else {
                    childFm.popBackStack();
                }
            } else {
                stopApplication();
            }
        } else {
            // replaceFragment adds no back-stack entry, so a single overlay has zero entries and
            // one press goes back to the pager. Only fragments added by pushFragment are popped
            // one at a time.
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() <= 0) {
                functionsFrame.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                titleView.setText(titleBackup);
            } else {
                fm.popBackStack();
            }
        }
    }

    /**
     * Takes an Object because it also serves as the CodeDialog callback's result. The value must
     * be an alarm type string. It is recorded in AlarmHistory, and the map screen receives that
     * type's code and cancel code.
     */
    public void openAlarmMap(Object alarm) {
        String alarmType = (String) alarm;
        AlarmHistory.add(alarmType);
        Intent intent = new Intent(this, MapAlarmsActivity.class);
        intent.putExtra("code", getAlarmCode(alarmType));
        intent.putExtra("cancelCode", getCancelCode(alarmType));
        intent.putExtra("alarm", alarmType);

        startActivity(intent);
    }

    /**
     * Order matters here. Receivers are registered and the launch intent is handled before
     * setContentView and bindViews, so an alarm that arrives at launch does not depend on the
     * views. The tabs and the menu are set up only after the views are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstResume = true;
        active = true;
        Log.d(LOG_TAG, "onCreate");
        RenvaTroApplication.getInstance().setHomeActivity(this);
        eventTracker = new EventTracker(JobExecutor.getInstance(), UiThread.getInstance());
        // Registers the alarm handler request once per creation. The returned id is kept for
        // sendLicenseRejected.
        ServiceRequest request = new ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true));
        alarmRequestId = ServiceClient.getInstance().register(request);
        serviceStatus = new ServiceStatus();
        // Gives the messaging service this activity's fragment manager, so it can add fragments
        // from outside.
        RenvaTroMessagingService.setFragmentManager(getSupportFragmentManager());

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initLocation();
        Log.d("GPS_STATUS", String.valueOf(isGpsEnabled()));
        // When GPS is off, a confirmation is offered, and accepting it opens the system location
        // settings through onGpsDialogResult.
        if (!isGpsEnabled()) {
            new ConfirmDialog(this, null,
                    getString(R.string.message_gps), true, getString(R.string.configuration_gps_android),
                    result -> onGpsDialogResult(result)).show();
        }
        // Any widget alarm broadcast goes through the same handleAlarmIntent path as the launch
        // intent, so the in-progress guard applies to both.
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleAlarmIntent(intent);
            }
        };
        IntentFilter actionAlarm = new IntentFilter();
        actionAlarm.addAction("com.smartpanics.android.MakroAPP2.WIDGET_ALARM_BROADCAST");
        ReceiverRegistrar.INSTANCE.register(this, alarmReceiver, actionAlarm, false);
        // Keeps the on-my-way UI in step with the service's broadcasts. A time update replaces the
        // countdown dialog with the command dialog. An empty time closes the command dialog, and
        // image broadcasts are passed to it while it is open. All errors, such as a missing time
        // extra, are caught and printed.
        onMyWayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equals("com.smartpanics.android.MakroAPP2.ON_MY_WAY_ALARM_BROADCAST")) {
                        if (panicDialog != null) {
                            try {
                                panicDialog.dismiss();
                                panicDialog = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (commandDialog == null) {
                            showCommandDialog();
                        }

                        String time = intent.getStringExtra("ON_MY_WAY_ALARM_TIME");
                        boolean trackingStatus = intent.getBooleanExtra("ON_MY_WAY_TRACKING_DESTINATION", false);
                        // An empty time closes the dialog and sets it to null, so the next
                        // non-empty update opens a fresh one.
                        if (time.equals("")) {
                            commandDialog.dismiss();
                            commandDialog = null;
                        } else {
                            commandDialog.setTime(time);
                            commandDialog.setTracking(trackingStatus);
                        }
                    } else if (intent.getAction().equals("ON_MY_WAY_IMAGE_BROADCAST") && commandDialog != null) {
                        commandDialog.onImageReceived(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter action = new IntentFilter();
        action.addAction("com.smartpanics.android.MakroAPP2.ON_MY_WAY_ALARM_BROADCAST");
        action.addAction("ON_MY_WAY_IMAGE_BROADCAST");
        ReceiverRegistrar.INSTANCE.register(this, onMyWayReceiver, action, false);
        // Registered here, but the refusal it handles can come from forceLogout, from the dialog
        // in onLoginResult or from elsewhere in the app.
        ReceiverRegistrar.INSTANCE.register(this, nakReceiver,
                new IntentFilter("com.smartpanics.android.MakroAPP2.NAK_BROADCAST"), false);
        // Only a fresh creation handles the launch intent's alarm, so recreating after a rotation
        // does not send it again.
        if (savedInstanceState == null) {
            handleAlarmIntent(getIntent());
        }

        // bindViews, setUpTabs and setUpMenu all look up views in this layout, so it must be set
        // before them.
        setContentView(R.layout.activity_home);

        bindViews();
        setUpLicenseButtons();
        updateTrackingViews();
        // ReaderConfig.load runs before loadUserPhoto, which builds its query from the group and
        // account ids in the reader config.
        ReaderConfig.load();
        loadUserPhoto();

        // Read from the default shared preferences, with false when the key is missing.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        navDrawerLearned = sp.getBoolean("navigation_drawer_learned", false);

        // Restores the navigation group saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            selectedNavGroup = savedInstanceState.getInt("selected_navigation_drawer_group_position");
            navGroupRestored = true;
        }

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.pager);
        // Builds the pager and selects the first enabled tab. setUpMenu then fills the slide-in
        // menu from the service status and the config.
        setUpTabs();
        setUpMenu();

        /* Chequeo origen para tomar una action (se abrio app desde panic button) */

        try {
            // A launch from the panic button turns off the code dialog and sends the alarm that
            // matches the button's last action. Any other last action sends nothing.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().getBoolean("EXTRA_FROM_BUTTON", false)) {
                    showLoginDialog = false;
                    if (ConnectivityUtils.getLastAction().equals(AlarmType.BUTTON_PRIMARY)) {
                        sendPrimaryAlarm();
                    } else if (ConnectivityUtils.getLastAction().equals(AlarmType.BUTTON_SECONDARY)) {
                        sendSecondaryAlarm();
                    } else if (ConnectivityUtils.getLastAction().equals(AlarmType.BUTTON_TERTIARY)) {
                        sendTertiaryAlarm();
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Schedules BTAlarmReceiver one second from now, then every 15 × 60 × 1000 = 900000 ms,
        // waking the device. Because the PendingIntent has the same request code and intent each
        // time, each creation replaces the earlier schedule instead of adding another.
        AlarmManager bluetoothAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent bluetoothIntent = new Intent(this, BTAlarmReceiver.class);
        PendingIntent bluetoothPendingIntent = PendingIntent.getBroadcast(this, 0, bluetoothIntent,
                PendingIntent.FLAG_IMMUTABLE);
        long bluetoothTimeInMillis = 1000L + System.currentTimeMillis();
        bluetoothAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, bluetoothTimeInMillis,
                15 * 60 * 1000, bluetoothPendingIntent);
        // The location provider receiver gets its own registered alarm handler request. It listens
        // for provider changes and is registered with the last argument set to true, unlike the
        // other receivers here.
        locationProviderReceiver = LocationProviderIntentReceiver.newInstance(ServiceClient.getInstance()
                .register(new ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true))));
        ReceiverRegistrar.INSTANCE.register(this, locationProviderReceiver,
                new IntentFilter("android.location.PROVIDERS_CHANGED"), true);
        // The notification helper is created and started once per creation.
        notificationHelper = NotificationHelper.create(this);
        notificationHelper.start();

        // Maps a push action to the fragment it opens. Unknown actions leave the fragment null and
        // nothing is shown. onNewIntent repeats this mapping for pushes that arrive while the
        // activity exists.
        try {
            if (getIntent().getExtras() != null && getIntent().hasExtra("push_action")) {
                String pushAction = getIntent().getStringExtra("push_action");
                Fragment fragment = null;
                switch (pushAction) {
                    case "SURVEY":
                        fragment = new SurveyFragment();
                        break;
                    case "INBOX_MESSAGE":
                        fragment = new InboxFragment();
                        break;
                    case "EVENT_IM_HERE":
                        fragment = new EventosEstoyAquiFragment();
                        break;
                    case "START_CHAT":
                        fragment = new ChatFragment();
                        break;
                }

                if (fragment != null) {
                    showPushFragment(fragment);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog passes a Boolean. Only true opens the location source settings.
     */
    private void onGpsDialogResult(Object result) {
        if ((Boolean) result) {
            startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
        }
    }

    /**
     * Only the first configured menu item is shown. Its title goes through getFunctionTitle, and a
     * disabled item gets grey text, a fully desaturated icon and an alpha of 128 out of 255, so it
     * looks half faded.
     */
    private void setUpAdditionalMenuItem() {
        ArrayList<MenuItem> menuItems = RenvaTroApplication.getReaderConfig().getMenuItems();
        if (menuItems != null && menuItems.size() > 0) {
            if ((firstMenuItem = RenvaTroApplication.getReaderConfig().getMenuItems().get(0)) != null) {
                additionalMenuLayout.setVisibility(View.VISIBLE);
                additionalTitleView.setText(getFunctionTitle(firstMenuItem.getTitle()));
                additionalIconView.setImageResource(firstMenuItem.getMenuIcon());
                additionalTitleView.setTextColor(!firstMenuItem.isEnabled()
                        ? getColor(R.color.darkGrayRenvaTro) : Color.WHITE);
                if (!firstMenuItem.isEnabled()) {
                    // Show a disabled item in grey scale.
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0.0F);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    additionalIconView.setColorFilter(filter);
                    additionalIconView.setImageAlpha(128);
                }
            }
        } else {
            additionalMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreate and again by badgeReceiver. Each call refreshes the service items and
     * sets the same click listeners again, so repeating it is harmless.
     */
    private void setUpMenu() {
        updateServiceMenuItems();
        setUpAdditionalMenuItem();
        notifCenterLayout.setOnClickListener(this::onNotifCenterClick);
        additionalMenuLayout.setOnClickListener(this::onAdditionalMenuClick);
        technicalServiceLayout.setOnClickListener(this::onTechnicalServiceClick);
        commandsLayout.setOnClickListener(this::onCommandsClick);
        configLayout.setOnClickListener(this::onConfigClick);
        closeButton.setOnClickListener(this::onCloseMenuClick);
    }

    /**
     * Hands NotificationCenterFragment a listener that updates the static badge icons. It is
     * called on each resume, so the latest listener wins.
     */
    public static void refreshNotificationBadge() {
        NotificationCenterFragment.setBadgeListener(hasUnread -> updateNotificationBadge(hasUnread));
    }

    /**
     * Asks at most one thing per call. The notification permission comes first and returns at
     * once. Its cancel path moves on to location, and the location dialog's result or cancel moves
     * on to battery. When nothing is left to ask, any leftover dialog is dismissed. onResume calls
     * this each time.
     */
    private void checkPermissions() {
        if (PermissionUtils.getNotificationPermission(this) != PackageManager.PERMISSION_GRANTED) {
            showNotificationPermissionDialog();
            return;
        }
        if (shouldAskLocationPermission()) {
            showLocationPermissionDialog();
        } else if (shouldAskBatteryPermission()) {
            showBatteryPermissionDialog();
        } else {
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
        }
    }

    /**
     * True only while the app is still battery-optimized and the user has not refused the dialog
     * in this instance.
     */
    private boolean shouldAskBatteryPermission() {
        return PermissionUtils.isBatteryOptimized(this) && !permissionDeclined;
    }

    /**
     * Location is asked here only from API 31 (S) onward, and only while permission is missing.
     */
    private boolean shouldAskLocationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtils.hasLocationPermission(this);
    }

    /**
     * Accepting requests the optimization exemption. Refusing or cancelling sets
     * permissionDeclined, so this dialog is not shown again in this instance.
     */
    private void showBatteryPermissionDialog() {
        currentDialog = ConfirmDialog.create(this, null,
                getResources().getString(R.string.permissions_battery), true,
                getResources().getString(R.string.accept),
                result -> onBatteryDialogResult(result));
        currentDialog.setOnCancelListener((DialogInterface di) -> {
            onBatteryDialogCancel(di);
        });
        currentDialog.show();
    }

    /**
     * Unlike replaceFragment, this adds a back-stack entry, so onBackPressed pops back to the
     * previous overlay fragment instead of closing the frame.
     */
    public static void pushFragment(FragmentManager fm, Fragment functionFragment) {
        fm.beginTransaction()
                .replace(R.id.flFunciones, functionFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Shows a long snackbar on the content root, with an action button that runs the given
     * listener.
     */
    private void showSnackbar(int explanationMessage, int settingsText, View.OnClickListener clickListener) {
        Snackbar.make(findViewById(android.R.id.content),
                        getResources().getString(explanationMessage),
                        Snackbar.LENGTH_LONG)
                .setAction(getString(settingsText), clickListener)
                .show();
    }

    /**
     * Offers a shortcut to the app settings after the storage permission was refused.
     */
    private void showPermissionDeniedSnackbar() {
        showSnackbar(R.string.permission_denied_explanation, R.string.settings, this::openAppSettings);
    }


    /**
     * Opens the system details screen for the package named in the string, in a new task.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", "com.smartpanics.android.MakroAPP2", null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reports the rejected license to the server as an event, then logs out. Success and failure
     * both hide the progress panel and call forceLogout, so the logout never waits on delivery.
     * Undelivered events are queued in the application's event queue.
     */
    private void sendLicenseRejected() {
        int priority = RenvaTroApplication.getInstance().getPriority();
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);

        AlarmRequest request = new AlarmRequest(
                new UploadListener() {
                    @Override
                    public void onPendingEvents(List<String> events, String id) {
                        RenvaTroApplication.getInstance().getEventQueue().add(events, id, true);
                    }

                    @Override
                    public void onSuccess(String id, long toastId, String category) {
                        findViewById(R.id.llProgress).setVisibility(View.GONE);
                        forceLogout();
                    }

                    @Override
                    public void onFailure(String id, long toastId) {
                        findViewById(R.id.llProgress).setVisibility(View.GONE);
                        forceLogout();
                    }
                },
                new Date().getTime(),
                AlarmType.EVENT,
                priority,
                0,
                "CLNA",
                ImeiUtils.getImei(this),
                "0",
                "0",
                "0",
                "NULL",
                Math.round(ImeiUtils.getBatteryLevel(this)),
                0,
                "",
                "",
                "",
                "",
                "",
                ", sV");
        // Executed on the alarm handler id that onCreate registered.
        ServiceClient.getInstance().execute(request, alarmRequestId);
    }

    /**
     * Resizes the captured picture, then checks photoFile. An invalid file is logged and shown as
     * a toast and stops the flow. A valid one is broadcast to the on-my-way service as a
     * SEND_IMAGE event with both the full path and the simple name.
     */
    private void sendTakenPicture() {
        ImageResizer imageResizer = new ImageResizer(photoPath);
        imageResizer.resize(AlarmType.IMAGE_SIZE, AlarmType.IMAGE_SIZE);
        if (!FileUtils.isValid(photoFile)) {
            String timestamp = ImeiUtils.getTimestamp();
            new DebugLogger().logEvent(AlarmType.ON_MY_WAY, timestamp.substring(0, 8),
                    timestamp.substring(8, 14), "ERROR PROCESSING PICTURE: " + this.photoPath,
                    RenvaTroApplication.getInstance().getDeviceInfo(), "");
            Toast.makeText(this, getResources().getString(R.string.sending_image_error), Toast.LENGTH_LONG).show();
            return;
        }

        Intent sendImageIntent = new Intent("com.smartpanics.android.MakroAPP2.service.impl.OnMyWayService");
        sendImageIntent.putExtra("EVENT", "SEND_IMAGE");
        sendImageIntent.putExtra("PHOTO_PATH", this.photoPath);
        sendImageIntent.putExtra("SIMPLE_PHOTO_PATH", this.photoSimpleName);
        sendBroadcast(sendImageIntent);
    }

    /**
     * Places the file in a fixed subfolder of the app's external files directory, creating only
     * that last folder if it is missing. It sets photoFileName and photoAbsolutePath for the later
     * upload and link steps. The file itself is not created here.
     */
    private File createProfilePhotoFile() {
        final String storagePictureFolder = Environment.getExternalStorageDirectory()
                + "/SmartPanics/";
        final String appPictureFolder = RenvaTroApplication.getInstance().getExternalFilesDir(null)
                + "/SmartPanics/";
        File directory = new File(appPictureFolder);
        if (!directory.exists()) {
            directory.mkdir();
        }

        photoFileName = buildProfilePhotoName();
        File file = new File(directory, photoFileName);
        photoAbsolutePath = file.getAbsolutePath();
        return file;
    }

    /**
     * Does nothing if no camera app can take the capture intent. The output file is exposed
     * through the app's FileProvider authority, and the result comes back to onActivityResult as
     * 1235.
     */
    private void takeProfilePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file;
            try {
                file = createProfilePhotoFile();
            } catch (NullPointerException e) {
                e.printStackTrace();
                file = null;
            }
            if (file != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                        "com.smartpanics.android.MakroAPP2.provider", file));
                startActivityForResult(intent, 1235);
            } else {
                Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps the hide-mode switch and the tracking icon in step with hideModeActive: a checked
     * switch and the hidden icon when active, otherwise unchecked and the normal icon.
     */
    private void updateHideModeViews() {
        String activateHideMode = getString(R.string.activate_hide_mode_ios);
        int imageId;
        if (hideModeActive) {
            activateHideMode = getString(R.string.deactivate_hide_mode_ios);
            ((SwitchCompat) findViewById(R.id.btnHideMode)).setChecked(true);
            imageId = R.drawable.ic_tracking_hidden;
        } else {
            ((SwitchCompat) findViewById(R.id.btnHideMode)).setChecked(false);
            imageId = R.drawable.ic_tracking;
        }
        trackingIcon.setImageResource(imageId);
    }

    /**
     * Below API 33 the storage read permission is needed first. It is requested with code 1987,
     * and onRequestPermissionsResult calls this method again once it is granted. The picker's
     * result returns as 1889.
     */
    public void pickImageFromGallery() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1987);
                return;
            }
        }
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1889);
    }

    /**
     * Logs the click, then starts the capture only if at least one camera activity matches. With
     * none, nothing happens and no message is shown. createPictureFile must run first, because it
     * sets the photoFile and photoPath that the result handler reads.
     */
    public void takePicture() {
        String timestamp = ImeiUtils.getTimestamp();
        new DebugLogger().logEvent(AlarmType.ON_MY_WAY, timestamp.substring(0, 8),
                timestamp.substring(8, 14), "CLICK TAKE PICTURE", RenvaTroApplication
                .getInstance().getDeviceInfo(), "");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameraActivities = getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (cameraActivities != null && cameraActivities.size() > 0) {
            createPictureFile();
            Uri fileUri = FileProvider.getUriForFile(this,
                    "com.smartpanics.android.MakroAPP2.provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            startActivityForResult(intent, 1888);
        }
    }

    /**
     * Enqueues a one-time WorkManager job for SendMyLocationService that needs a connected
     * network. Offline, the job waits and runs once a connection is back, instead of failing.
     */
    private void sendLocationNow() {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();

        OneTimeWorkRequest.Builder oneTimeSendMyLocationBuilder = new OneTimeWorkRequest
                .Builder(
                SendMyLocationService.class)
                .setConstraints(constraints);
        WorkManager.getInstance(this).enqueue(oneTimeSendMyLocationBuilder.build());
    }

    /**
     * Names the picture from the IMEI and a yyyyMMdd_HHmmss stamp, so it has the form
     * "<imei>_yyyyMMdd_HHmmss.jpg". photoSimpleName keeps only the stamp, and photoPath keeps the
     * absolute path.
     */
    private void createPictureFile() {
        final String storagePictureFolder = Environment.getExternalStorageDirectory()
                + "/SmartPanics/";
        final String appPictureFolder = getApplicationContext().getExternalFilesDir(null)
                + "/SmartPanics/";
        File directory = new File(appPictureFolder);
        if (!directory.exists()) {
            directory.mkdir();
        }

        this.photoSimpleName = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("en_US"))
                .format(new Date());
        this.photoFile = new File(directory,
                ImeiUtils.getImei(this) + "_" + this.photoSimpleName + ".jpg"
        );
        this.photoPath = this.photoFile.getAbsolutePath();
    }

    /**
     * Clears the view, resizes the saved file to 300 by 300, then loads it with Picasso. The
     * network and memory caches are skipped, so a new photo saved under the same file name is not
     * hidden by a cached copy.
     */
    private void showProfilePhoto() {
        photoView.setImageBitmap(null);
        ImageResizer imageResizer = new ImageResizer(photoAbsolutePath);
        imageResizer.resize(300, 300);
        File file = new File(this.photoAbsolutePath);
        Picasso.with(this)
                .load(file)
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(photoView);
    }


    /**
     * Matches a tab or menu title against the upper-cased string resources, then looks up the
     * configured name by function key through indexOf, which uses FunctionItem equality. A missing
     * key gives index -1, so get(-1) throws IndexOutOfBoundsException, and the formatted default
     * is returned. A title that matches nothing returns "".
     */
    private String getFunctionTitle(String titleFromDrawer) {
        // This branch catches every Exception, while the others catch only null and index errors,
        // so another failure in those branches is thrown to the caller.
        if (getString(R.string.my_alarms).toUpperCase().equals(titleFromDrawer)) {
            try {
                FunctionItem functionItem = new FunctionItem("FuncMisAlarmas");
                FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                        .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                String functionName = firstIndexedItem.getName();
                return functionName.length() > 0
                        ? functionName
                        : TitleFormatter.format(getString(R.string.my_alarms));
            } catch (Exception e) {
                Log.w("AlarmasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return TitleFormatter.format(getString(R.string.my_alarms));
            }
        } else if (getString(R.string.utilities).toUpperCase().equals(titleFromDrawer)) {
            return RenvaTroApplication.getReaderConfig().hasUtilitiesName()
                    ? RenvaTroApplication.getReaderConfig().getUtilitiesName()
                    : TitleFormatter.format(getString(R.string.utilities));
        } else if (getString(R.string.my_vehicles).toUpperCase().equals(titleFromDrawer)) {
            try {
                FunctionItem functionItem = new FunctionItem("FuncMisMoviles");
                FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                        .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                String functionName = firstIndexedItem.getName();
                return functionName.length() > 0
                        ? functionName
                        : TitleFormatter.format(getString(R.string.my_vehicles));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.w("MovilesFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return TitleFormatter.format(getString(R.string.my_vehicles));
            }
        } else if (getString(R.string.groups).toUpperCase().equals(titleFromDrawer)) {
            try {
                FunctionItem functionItem = new FunctionItem("FuncMiGrupo");
                FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                        .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                String functionName = firstIndexedItem.getName();
                // The groups branch matches on the groups resource but falls back to the my_group
                // text.
                return functionName.length() > 0
                        ? functionName
                        : TitleFormatter.format(getString(R.string.my_group));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.w("GrupoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return TitleFormatter.format(getString(R.string.my_group));
            }
        } else if (getString(R.string.accounts).toUpperCase().equals(titleFromDrawer)) {
            try {
                FunctionItem functionItem = new FunctionItem("FuncMisCuentas");
                FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                        .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                String functionName = firstIndexedItem.getName();
                return functionName.length() > 0
                        ? functionName
                        : TitleFormatter.format(getString(R.string.accounts));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.w("CuentasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return TitleFormatter.format(getString(R.string.accounts));
            }
        } else if (getString(R.string.videos_android).toUpperCase().equals(titleFromDrawer)) {
            try {
                FunctionItem functionItem = new FunctionItem("FuncMisCamaras");
                FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                        .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                String functionName = firstIndexedItem.getName();
                return functionName.length() > 0
                        ? functionName
                        : TitleFormatter.format(getString(R.string.videos_android));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.w("CamarasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return TitleFormatter.format(getString(R.string.videos_android));
            }
        } else if (getString(R.string.my_Environment).toUpperCase().equals(titleFromDrawer)) {
            try {
                FunctionItem functionItem = new FunctionItem("FuncMiEntorno");
                FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                        .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                String functionName = firstIndexedItem.getName();
                return functionName.length() > 0
                        ? functionName
                        : TitleFormatter.format(getString(R.string.my_Environment));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                Log.w("MiEntornoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                return TitleFormatter.format(getString(R.string.my_Environment));
            }
        } else {
            return "";
        }
    }

    /**
     * The custom pager gets the adapter's list of enabled tabs before the adapter is set, and then
     * the tab layout is bound to the pager.
     */
    private void setUpTabs() {
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), this);
        viewPager.setListTabsEnabled(pagerAdapter.getEnabledTabs());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (menuLayout.isShown() || functionsFrame.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                    functionsFrame.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                }
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                CharSequence titleFromDrawer = pagerAdapter.getPageTitle(tab.getPosition());
                if (getString(R.string.my_alarms).toUpperCase().equals(titleFromDrawer)) {
                    try {
                        FunctionItem functionItem = new FunctionItem("FuncMisAlarmas");
                        FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                                .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                        String functionName = firstIndexedItem.getName();
                        if (functionName.length() > 0) {
                            titleView.setText(functionName);
                        } else {
                            titleView.setText(TitleFormatter.format(getString(R.string.my_alarms)));
                        }
                    } catch (Exception e) {
                        Log.w("AlarmasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleView.setText(TitleFormatter.format(getString(R.string.my_alarms)));
                    }
                } else if (getString(R.string.utilities).toUpperCase().equals(titleFromDrawer)) {
                    if (RenvaTroApplication.getReaderConfig().hasUtilitiesName()) {
                        titleView.setText(RenvaTroApplication.getReaderConfig().getUtilitiesName());
                    } else {
                        titleView.setText(TitleFormatter.format(getString(R.string.utilities)));
                    }
                } else if (getString(R.string.my_vehicles).toUpperCase().equals(titleFromDrawer)) {
                    try {
                        FunctionItem functionItem = new FunctionItem("FuncMisMoviles");
                        FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                                .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                        String functionName = firstIndexedItem.getName();
                        if (functionName.length() > 0) {
                            titleView.setText(functionName);
                        } else {
                            titleView.setText(TitleFormatter.format(getString(R.string.my_vehicles)));
                        }
                    } catch (NullPointerException | IndexOutOfBoundsException e) {
                        Log.w("MovilesFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleView.setText(TitleFormatter.format(getString(R.string.my_vehicles)));
                    }
                } else if (getString(R.string.groups).toUpperCase().equals(titleFromDrawer)) {
                    try {
                        FunctionItem functionItem = new FunctionItem("FuncMiGrupo");
                        FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                                .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                        String functionName = firstIndexedItem.getName();
                        if (functionName.length() > 0) {
                            titleView.setText(functionName);
                        } else {
                            titleView.setText(TitleFormatter.format(getString(R.string.my_group)));
                        }
                    } catch (NullPointerException | IndexOutOfBoundsException e) {
                        Log.w("GrupoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleView.setText(TitleFormatter.format(getString(R.string.my_group)));
                    }
                } else if (getString(R.string.accounts).toUpperCase().equals(titleFromDrawer)) {
                    try {
                        FunctionItem functionItem = new FunctionItem("FuncMisCuentas");
                        FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                                .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                        String functionName = firstIndexedItem.getName();
                        if (functionName.length() > 0) {
                            titleView.setText(functionName);
                        } else {
                            titleView.setText(TitleFormatter.format(getString(R.string.accounts)));
                        }
                    } catch (NullPointerException | IndexOutOfBoundsException e) {
                        Log.w("CuentasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleView.setText(TitleFormatter.format(getString(R.string.accounts)));
                    }
                } else if (getString(R.string.videos_android).toUpperCase().equals(titleFromDrawer)) {
                    try {
                        FunctionItem functionItem = new FunctionItem("FuncMisCamaras");
                        FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                                .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                        String functionName = firstIndexedItem.getName();
                        if (functionName.length() > 0) {
                            titleView.setText(functionName);
                        } else {
                            titleView.setText(TitleFormatter.format(getString(R.string.videos_android)));
                        }
                    } catch (NullPointerException | IndexOutOfBoundsException e) {
                        Log.w("CamarasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleView.setText(TitleFormatter.format(getString(R.string.videos_android)));
                    }
                } else if (getString(R.string.my_Environment).toUpperCase().equals(titleFromDrawer)) {
                    try {
                        FunctionItem functionItem = new FunctionItem("FuncMiEntorno");
                        FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                                .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(functionItem));
                        String functionName = firstIndexedItem.getName();
                        if (functionName.length() > 0) {
                            titleView.setText(functionName);
                        } else {
                            titleView.setText(TitleFormatter.format(getString(R.string.my_Environment)));
                        }
                    } catch (NullPointerException | IndexOutOfBoundsException e) {
                        Log.w("MiEntornoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleView.setText(TitleFormatter.format(getString(R.string.my_Environment)));
                    }
                }
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0 && !isFinishing()) {
                    try {
                        showAppNotAvailableDialog();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }

                if (menuLayout.isShown() || functionsFrame.isShown()) {
                    menuLayout.setVisibility(View.GONE);
                    functionsFrame.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                }
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                CharSequence titleFromDrawer = pagerAdapter.getPageTitle(tab.getPosition());
                titleView.setText(getFunctionTitle(titleFromDrawer.toString()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                CharSequence titleFromDrawer = pagerAdapter.getPageTitle(tab.getPosition());
                if (getString(R.string.utilities).toUpperCase().equals(titleFromDrawer)) {
                    AlertsFragment.resetToList();
                }
            }
        });
        // Find the tabs container within the TabLayout
        LinearLayout tabsContainer = (LinearLayout) tabLayout.getChildAt(0);
        // Makes sure only the first enabled tab is selected. Disabled tabs stay in place but
        // cannot be clicked, and tabs with an empty title are hidden.
        boolean firstEnabled = false;

        // Iterate through the tabs
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i); // Retrieve the tab
            tab.setText(pagerAdapter.getTabText(i)); // Set the tab text

            // Retrieve the view of the tab inside the container
            View tabView = tabsContainer.getChildAt(i);

            // Enable or disable the tab view based on the adapter
            tabView.setClickable(pagerAdapter.isTabEnabled(i));
            tabView.setEnabled(pagerAdapter.isTabEnabled(i));

            // Ensure the first enabled tab is automatically selected
            if (pagerAdapter.isTabEnabled(i) && !firstEnabled) {
                tab.select();
                firstEnabled = true;
            }

            // Hide the tab if the title is empty
            if (pagerAdapter.getPageTitle(i).equals("")) {
                tabView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the account's users from the REST search endpoint with a URL-encoded filter on group
     * and account and a limit of 1000. For group 3 and account 9 the filter is
     * [{"property":"GrupoId","value":3},{"property":"CuentaId","value":9}]. The first parseable
     * row whose IMEI matches the stored one becomes currentUser, and its photo is loaded.
     */
    private void loadUserPhoto() {
        String datos = RenvaTroApplication.getServerConfig().getHost() + ":"
                + String.valueOf(RenvaTroApplication.getServerConfig().getPort());

        String filter = "[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication
                .getReaderConfig().getGroupId() + "},{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication
                .getReaderConfig().getAccountId() + "}]";
        datos += "/rest/search/smartpaniccuenta?limit=1000&filter=" + android.net.Uri.encode(filter);
        String params = QueryBuilder.build(false);
        datos += params;

        HttpRequest request = new HttpRequest(datos, new HttpCallback() {
            @Override
            public void onResult(boolean success, String result) {
                UserPhoto userPhoto = null;
                // A failed request leaves both currentUser and the photo view as they were.
                if (success) {
                    JSONObject resultObject;
                    JSONArray resultsArray;
                    try {
                        resultObject = new JSONObject(result);

                        resultsArray = resultObject.getJSONArray("rows");

                        for (int i = 0; i < resultsArray.length(); i++) {
                            currentUser = new User();
                            if (currentUser.parseJson(resultsArray.getJSONObject(i))) {
                                if (currentUser.getImei()
                                        .equals(RenvaTroApplication.getConfigStore().getImei())
                                ) {
                                    userPhoto = new UserPhoto(currentUser);
                                    break;
                                }
                            }
                        }
                        // Without a row of this device's IMEI, no other row's user is kept.
                        if (userPhoto == null) {
                            currentUser = new User();
                        }
                        try {
                            // Any exception here is ignored.
                            RenvaTroApplication.userId = currentUser.getUsuiId();
                        } catch (Exception ignored) {
                        }
                    } catch (Exception e) {
                        // A malformed response, such as one with no "rows" array, leaves no photo.
                        // currentUser may still hold a row parsed before the failure.
                        userPhoto = null;
                    }
                }
                if (userPhoto != null) {
                    // The photo URL is built from the matched user. Caching is off, so a photo
                    // changed on the server shows at once.
                    Picasso.with(HomeActivity.this)
                            .load(UrlBuilder.getPhotoUrl(userPhoto))
                            .placeholder(R.drawable.ic_user)
                            .error(R.drawable.ic_user)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(photoView);

                }
            }
        }, RequestMode.HYBRID);
        request.execute();
    }

    /**
     * First registers an upload request built from the config's upload parameters. Then it
     * prepares the file upload and runs it on that id. Success continues to linkPhotoToUser, and
     * failure clears the image and shows a toast.
     */
    private void uploadProfilePhoto(String imageFilePath) {
        String params = RenvaTroApplication.getReaderConfig().getUploadParams();
        String service = "/rest/upload/new?search=renvatroMiscFile";
        UrlRequest urlRequest = new UrlRequest(service, params);
        uploadRequestId = ServiceClient.getInstance().register(urlRequest);

        UploadTask photoUploadTask = new PhotoUploadRequest(
                new UploadListener() {
                    @Override
                    public void onPendingEvents(List<String> events, String id) {
                        RenvaTroApplication.getInstance().getEventQueue().add(events, id, true);
                    }

                    @Override
                    public void onSuccess(String id, long toastId, String category) {
                        linkPhotoToUser();
                    }

                    @Override
                    public void onFailure(String id, long toastId) {
                        photoView.setImageBitmap(null);
                        Toast.makeText(HomeActivity.this,
                                R.string.error_uploading_picture,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                },
                imageFilePath,
                "image/jpeg");
        Log.d("Photo", imageFilePath);
        photoUploadTask.prepare();
        ServiceClient.getInstance().execute(photoUploadTask, uploadRequestId);
    }

    /**
     * Links the uploaded file to the user record at host:port/Rest/Usuario/<key>. It uses the
     * photoFileName set by createProfilePhotoFile, so it must follow that call. On success the
     * image stays; on failure it is cleared. A toast reports the result either way.
     */
    public void linkPhotoToUser() {
        String url =
                RenvaTroApplication
                        .getServerConfig().getHost()
                        + ":"
                        + String.valueOf(RenvaTroApplication.getServerConfig().getPort())
                        + "/Rest/Usuario/" + currentUser.getUsuIdKey();

        String params = QueryBuilder.build(true);

        url = url + params;
        String fileName = RenvaTroApplication.getReaderConfig().getUploadParams();

        currentUser.setUsucImagen(photoFileName);

        uploadTask = new JsonUpload(url,
                "application/json",
                currentUser.getJsonLinkImageWithUser(), new HttpCallback() {
            @Override
            public void onResult(boolean success, String s) {
                if (!success) {
                    photoView.setImageBitmap(null);
                }
                Toast.makeText(HomeActivity.this,
                        success ? R.string.ok_uploading_picture : R.string.error_uploading_picture,
                        Toast.LENGTH_SHORT).show();
            }
        }, RequestMode.HYBRID);
        uploadTask.execute();
    }

    /**
     * Clears the stored connection data and the accepted license, then broadcasts the refusal
     * action. nakReceiver handles that broadcast by going to the splash screen.
     */
    private void forceLogout() {
        RenvaTroApplication.getInstance().clearConnectionData();
        LicenseUtils.clear();
        sendBroadcast(new Intent("com.smartpanics.android.MakroAPP2.NAK_BROADCAST"));
    }

    /**
     * Only a confirmed answer goes on to sendLicenseRejected.
     */
    private void showRejectLicenseDialog() {
        new ConfirmDialog(HomeActivity.this, null,
                getString(R.string.alert_body_no_accept_license), true,
                getString(R.string.yes),
                result -> onRejectLicenseConfirmed(result)).show();
    }

    public void refreshTrackingState() {
        TrackingSettings.getState();
    }

    /**
     * Reloads the tracking settings and redraws the icons. Only state 2 shows them, and the
     * distance chooses the icon: 500 or less is near, 501 to 1500 is mid, and anything above is
     * far. A distance of 800, for example, gives the mid icon.
     */
    public void updateTrackingViews() {
        trackingDistance = TrackingSettings.getDistance();
        trackingState = TrackingSettings.getState();
        hideModeActive = TrackingSettings.isHideMode();
        updateHideModeViews();

        if (trackingState == 2) {
            if (trackingDistance <= 500) {
                trackingDistanceIcon.setImageResource(R.drawable.ic_distance_near);
            } else if (trackingDistance <= 1500) {
                trackingDistanceIcon.setImageResource(R.drawable.ic_distance_mid);
            } else {
                trackingDistanceIcon.setImageResource(R.drawable.ic_distance_far);
            }
            trackingIcon.setVisibility(View.VISIBLE);
            trackingDistanceIcon.setVisibility(View.VISIBLE);

            // A long press updates the tracking state. If the config's hide-mode option is 0, the
            // hide choice is removed, hide mode is turned off and a location is sent at once.
            // Otherwise the options panel opens with the hide choice.
            trackingIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    RenvaTroApplication.getInstance().updateTrackingState();
                    if (RenvaTroApplication.getReaderConfig().getHideModeOption() == 0) {
                        findViewById(R.id.llTrackOptHide).setVisibility(View.GONE);
                        TrackingSettings.setHideMode(false);
                        sendLocationNow();
                    } else {
                        findViewById(R.id.llTrackOptHide).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutTrackingOptions).setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
        } else {
            trackingIcon.setVisibility(View.GONE);
            trackingDistanceIcon.setVisibility(View.GONE);
        }
        // These listeners are set again on every call. The panel and the menu close when tapped
        // outside their buttons.
        findViewById(R.id.layoutTrackingOptions)
                .setOnClickListener(this::onTrackingOptionsClick);
        menuLayout.setOnClickListener(this::onMenuLayoutClick);

        findViewById(R.id.btnHideMode).setOnClickListener(this::onHideModeClick);
        findViewById(R.id.btnUpdatePos).setOnClickListener(this::onUpdatePositionClick);
    }

    /**
     * Acts only on an intent with an alarm_to_send extra while no alarm is in progress. The flag
     * is set before dispatch, so a second broadcast during the countdown or the dialogs is
     * ignored. no_countdown is false when absent.
     */
    void handleAlarmIntent(Intent intent) {
        if (intent.getExtras() != null && intent.getExtras().getString("alarm_to_send") != null && !RenvaTroApplication.getInstance().isAlarmInProgress()) {
            RenvaTroApplication.getInstance().setAlarmInProgress(true);
            boolean noCountdown = intent.getExtras().containsKey("no_countdown") ? intent.getExtras().getBoolean("no_countdown") : false;
            sendAlarm(intent.getExtras().getString("alarm_to_send"), noCountdown);
        }
    }

    /**
     * With noCountDown, a primary alarm goes straight to the map and skips the access check and
     * the code dialog, and on-my-way opens its map. Otherwise primary goes through
     * sendPrimaryAlarm, and on-my-way shows the countdown dialog, whose dismissal clears the
     * in-progress flag. Secondary and tertiary ignore noCountDown.
     */
    void sendAlarm(String alarmType, boolean noCountDown) {
        if (alarmType.equals(AlarmType.PRIMARY)) {
            if (noCountDown) {
                openAlarmMap(alarmType);
            } else {
                sendPrimaryAlarm();
            }
        } else if (alarmType.equals(AlarmType.ON_MY_WAY)) {
            if (noCountDown) {
                openOnMyWayMap("");
            } else {
                panicDialog = new PanicDialog(this, null);
                panicDialog.setOnDismissListener(dialog -> RenvaTroApplication.getInstance().setAlarmInProgress(false));
                panicDialog.show();
            }
        } else if (alarmType.equals(AlarmType.SECONDARY)) {
            sendSecondaryAlarm();
        } else if (alarmType.equals(AlarmType.TERTIARY)) {
            sendTertiaryAlarm();
        }
    }

    /**
     * Cancels the pending uploads, then unregisters all five receivers before the superclass
     * teardown. badgeReceiver is included even though onResume registers it.
     */
    @Override
    protected void onDestroy() {
        ServiceClient.getInstance().cancel(uploadRequestId);
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        active = false;
        unregisterReceiver(alarmReceiver);
        unregisterReceiver(onMyWayReceiver);
        unregisterReceiver(badgeReceiver);
        unregisterReceiver(nakReceiver);
        unregisterReceiver(locationProviderReceiver);
        if (eventTracker != null) {
            eventTracker.dispose();
        }
        if (alarmManager != null) {
            alarmManager.cancel(alarmPendingIntent);
        }
        super.onDestroy();
    }

    /**
     * The first location update stops further updates, as long as either location permission is
     * held.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
        ) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * The order matters. The status and tracking views refresh first, then a restart if needed, a
     * pending alarm map and the permission chain. The badge receiver is registered again and the
     * session is reloaded when due. firstResume is cleared only after that check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateStatus();
        refreshTrackingState();
        updateTrackingViews();
        restartIfNeeded();
        openPendingAlarmMap();
        checkPermissions();
        long currentTime = System.currentTimeMillis();
        long reloadIntervalInMs = currentTime - RenvaTroApplication.getInstance().getLastSent();
        // Registered on every resume, with no matching unregister in onPause.
        ReceiverRegistrar.INSTANCE.register(this, badgeReceiver,
                new IntentFilter("NOTIFICATION_FILTER"), false);
        // Reload the session on the first resume or after six hours.
        if (firstResume || reloadIntervalInMs > 21600000L) {
            reloadSession(false);
        }
        firstResume = false;
        // The Bluetooth icon shows only when devices are configured and Bluetooth is on. In every
        // other case it is hidden.
        if (RenvaTroApplication.getReaderConfig().getBluetoothDevicesCount() != 0 && ConnectivityUtils.isEnabled()) {
            bluetoothIcon.setVisibility(View.VISIBLE);
        } else {
            bluetoothIcon.setVisibility(View.GONE);
        }
        refreshNotificationBadge();
        if (pendingPagerSwitch) {
            pendingPagerSwitch = Boolean.FALSE;
            // The environment tab is found by its icon, so this works wherever that tab sits in
            // the adapter.
            viewPager.setCurrentItem(pagerAdapter.getPositionForIcon(R.drawable.icon_entorno));
        }
    }

    /**
     * Compares the accepted license with the configured one. If they differ, the terms panel shows
     * the session's license text on the UI thread, and the buttons from setUpLicenseButtons take
     * it from there. If they match, lastSent is reset, so the next six-hour reload is counted from
     * now.
     */
    private void checkLicense(String licenseString) {
        Log.d(LOG_TAG, "Controlando licencia");
        if (!LicenseUtils.getAcceptedLicense().equals(RenvaTroApplication.getReaderConfig().getLicense())) {
            Log.d(LOG_TAG, "Licencia cambi\u00f3, aceptar nueva");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.tvLicense)).setText(licenseString);
                    findViewById(R.id.rlTerms).setVisibility(View.VISIBLE);
                }
            });
        } else {
            RenvaTroApplication.getInstance().setLastSent(System.currentTimeMillis());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("PUSH_SERVICE", "onNewIntent");
        // setIntent must come first, because the code below reads getIntent.
        setIntent(intent);
        try {
            // Reads the activity's current intent, which is now the new one.
            if (getIntent().getExtras() != null && getIntent().hasExtra("push_action")) {
                String pushAction = getIntent().getStringExtra("push_action");
                Fragment fragment = null;
                switch (pushAction) {
                    case "SURVEY":
                        fragment = new SurveyFragment();
                        break;
                    case "INBOX_MESSAGE":
                        fragment = new InboxFragment();
                        break;
                    case "EVENT_IM_HERE":
                        fragment = new EventosEstoyAquiFragment();
                        break;
                    case "START_CHAT":
                        fragment = new ChatFragment();
                        break;
                }
                if (fragment != null) {
                    showPushFragment(fragment);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the current title for onBackPressed, shows the fragment in the overlay without a
     * back-stack entry, and labels it as the notification center.
     */
    private void showPushFragment(Fragment fragment) {
        titleBackup = titleView.getText().toString();
        replaceFragment(getSupportFragmentManager(), fragment);
        viewPager.setVisibility(View.GONE);
        functionsFrame.setVisibility(View.VISIBLE);
        titleView.setText(TitleFormatter.format(getString(R.string.notification_center)));
        tabLayout.getTabAt(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the position of the selected navigation group.
        outState.putInt("selected_navigation_drawer_group_position", selectedNavGroup);
    }

    /**
     * Dismisses a showing permission dialog so that no window outlives the pause. checkPermissions
     * shows it again on the next resume if it is still needed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }


    /**
     * Replaces the overlay's content with no back-stack entry, so back from this fragment closes
     * the frame.
     */
    public static void replaceFragment(FragmentManager fm, Fragment f) {
        fm.beginTransaction()
                .replace(R.id.flFunciones, f)
                .commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckConfigurationChangeEvent(ConfigChangedEvent event) {
    }

    /**
     * For example, after a login tabIndex is 0 and step 1 loads. Each callback then moves the
     * index to 1, 2 and 3 and runs steps 2, 3 and 5, and step 5 starts nothing.
     */
    private void loadNextStep() {
        tabIndex++;
        // Past the last entry the chain stops. A reload resets tabIndex as it starts at [0].
        if (tabIndex < tabPositions.length) {
            int tabPosition = tabPositions[tabIndex];
            loadStep(tabPosition);
        }
    }

    /**
     * Passes this activity to each loader as its Reloadable. onLoaded below marks steps 1 to 3 as
     * loaded and starts the next one.
     */
    public void loadStep(int position) {
        switch (position) {
            case 1:
                new ModulesLoader().load(this);
                Log.d(LOG_TAG, "Loading Modules");
                break;
            case 2:
                new EmailsLoader().load(this);
                Log.d(LOG_TAG, "Loading Mails");
                break;
            case 3:
                new GeofencesLoader().load(this);
                Log.d(LOG_TAG, "Loading Geofences");
                break;
        }
    }

    /**
     * A failed step still moves on to the next one without marking anything loaded, so one error
     * does not stop the rest.
     */
    @Override
    public void onError() {
        loadNextStep();
    }

    /**
     * A positive result requests the location permission. A negative result or a cancel moves on
     * to the battery dialog.
     */
    private void showLocationPermissionDialog() {
        currentDialog = LocationDialogFactory.factory.create(this, result -> onLocationDialogResult(result));
        currentDialog.setOnCancelListener((DialogInterface di) -> {
            onLocationDialogCancel(di);
        });
        currentDialog.show();
    }

    /**
     * Whatever the result, the notification permission is then requested. Only a cancel skips that
     * and moves on to the location dialog.
     */
    private void showNotificationPermissionDialog() {
        currentDialog = ConfirmDialog.create(this, null,
                getResources().getString(R.string.permissions_notifications), false,
                getResources().getString(R.string.accept),
                result -> onNotificationDialogResult(result));
        currentDialog.setOnCancelListener((DialogInterface di) -> {
            onNotificationDialogCancel(di);
        });
        currentDialog.show();
    }

    /**
     * Only 1987, the storage request from pickImageFromGallery, is handled. An empty result means
     * the request was interrupted. A grant reopens the picker, and a denial offers the app
     * settings in a snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1987:
                if (grantResults.length <= 0) {
                    Log.i(LOG_TAG, "User interaction was cancelled.");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(LOG_TAG, "Permission granted, updates requested, starting location updates");
                    pickImageFromGallery();
                } else {
                    showPermissionDeniedSnackbar();
                }
                break;
        }
    }

    /**
     * Maps a menu position to a tab icon, and the pager then looks up that icon's current
     * position. Position 5 instead opens the commands fragment in the overlay. Positions outside 0
     * to 5 do nothing.
     */
    @Override
    public void navigateTo(int navigationPosition) {
        int imageResId = -1;
        switch (navigationPosition) {
            case 0:
            case 5:
                imageResId = R.drawable.ic_tab_alarms;
                break;
            case 1:
                imageResId = R.drawable.ic_tab_alerts;
                break;
            case 2:
                imageResId = R.drawable.ic_tab_vehicles;
                break;
            case 3:
                imageResId = R.drawable.ic_tab_group;
                break;
            case 4:
                imageResId = R.drawable.ic_tab_accounts;
                break;
        }
        if (imageResId != -1 && navigationPosition != 5) {
            viewPager.setCurrentItem(pagerAdapter.getPositionForIcon(imageResId));
        }
        if (navigationPosition == 5) {
            replaceFragment(getSupportFragmentManager(), new CommandsFragment());
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleView.setText(TitleFormatter.format(getString(R.string.my_command)));
        }
    }

    /**
     * Checks the primary code, not an on-my-way code, before it allows the countdown. With the
     * alarm lock on, the dialog shows only after the access check passes. A denial does nothing.
     */
    @Override
    public void openOnMyWay() {
        if (RenvaTroApplication.getReaderConfig().getPrimaryCode() != null) {
            if (
                    RenvaTroApplication.getConfigStore().getLockEnabled() != null &&
                            RenvaTroApplication.getConfigStore().getLockEnabled().equals("true") &&
                            RenvaTroApplication.getInstance().getAlarmLock() == 1 &&
                            SeguridadFragment.lockPolicy.isEnabled(this)
            ) {
                AccessGuard.verify(this, new AccessGuard.Callback() {
                    @Override
                    public void onDenied() {
                    }

                    @Override
                    public void onGranted() {
                        panicDialog = new PanicDialog(HomeActivity.this, null);
                        panicDialog.show();
                    }
                });
            } else {
                panicDialog = new PanicDialog(HomeActivity.this, null);
                panicDialog.show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.login_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The confirm dialog passes a Boolean. Only true sends the rejection.
     */
    private void onRejectLicenseConfirmed(Object result) {
        if ((Boolean) result) {
            sendLicenseRejected();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so events are received only while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Binds every view that the rest of the class uses, and fills in the name and phone from the
     * reader config. The custom id then chooses the layout: "0" makes the nav button open the
     * menu, and "1" hides the tabs, shows a footer logo and makes the nav button open settings.
     */
    protected void bindViews() {
        customId = getString(R.string.id_custom);
        notifCenterIcon = (ImageView) findViewById(R.id.imgNotifCenter);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        showLoginDialog = true;
        navButtonView = (ImageView) findViewById(R.id.button_nav_view);
        titleView = (TextView) findViewById(R.id.tvTitle);
        trackingIcon = (ImageView) findViewById(R.id.ivTracking);
        trackingDistanceIcon = (ImageView) findViewById(R.id.ivTrackingDistance);
        bluetoothIcon = (ImageView) findViewById(R.id.ivBluetooth);
        notifCenterLayout = (LinearLayout) findViewById(R.id.llNotifCenter);
        additionalMenuLayout = (LinearLayout) findViewById(R.id.llAditionalMenuItems);
        technicalServiceLayout = (LinearLayout) findViewById(R.id.llServicioTecnico);
        commandsLayout = (LinearLayout) findViewById(R.id.llComandos);
        configLayout = (LinearLayout) findViewById(R.id.llConfig);
        additionalTitleView = (TextView) findViewById(R.id.tvAditionalMainFunction);
        additionalIconView = (ImageView) findViewById(R.id.ivAdditionalMainFunction);
        technicalServiceText = (TextView) findViewById(R.id.tvServicioTecnico);
        commandsText = (TextView) findViewById(R.id.tvComandos);
        menuLayout = (LinearLayout) findViewById(R.id.llMenuH);
        functionsFrame = (FrameLayout) findViewById(R.id.flFunciones);
        closeButton = (ImageView) findViewById(R.id.btnCerrar);
        photoView = (ImageView) findViewById(R.id.ivImage);
        nameView = (TextView) findViewById(R.id.tvName);
        phoneView = (TextView) findViewById(R.id.tvTel);
        nameView.setText(RenvaTroApplication.getReaderConfig().getName());
        phoneView.setText(RenvaTroApplication.getReaderConfig().getPhone());


        if (customId.equals("0")) {
            navButtonView.setOnClickListener(this::onMenuButtonClick);
        } else if (customId.equals("1")) {
            tabLayout.setVisibility(View.GONE);
            ImageView logoFooter = (ImageView) findViewById(R.id.footer_custom);
            logoFooter.setVisibility(View.VISIBLE);
            logoFooter.setBackgroundColor(Color.WHITE);
            navButtonView.setPadding(25, 25, 25, 25);
            navButtonView.setOnClickListener(this::onSettingsButtonClick);
        }
        photoView.setOnClickListener(this::onPhotoClick);
    }

    /**
     * The commands item takes its configured name when it has non-blank text, and the default
     * otherwise. State 0 hides an item, state 1 gives white text, and any other state gives grey
     * text. The click handlers ignore state 2.
     */
    private void updateServiceMenuItems() {
        String commandString;
        if (RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions() != null) {
            try {
                FunctionItem firstIndexedItem = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions()
                        .get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(new FunctionItem("FuncMisComandos")));
                commandString = firstIndexedItem.getName().trim().length() > 0
                        ? RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().get(RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions().indexOf(new FunctionItem("FuncMisComandos"))).getName()
                        : getString(R.string.my_command);
            } catch (Exception e) {
                commandString = getString(R.string.my_command);
            }
        } else {
            commandString = getString(R.string.my_command);
        }
        commandsText.setText(TitleFormatter.format(commandString));
        technicalServiceLayout.setVisibility(serviceStatus.getTechnicalServiceState() != 0 ? View.VISIBLE : View.GONE);
        commandsLayout.setVisibility(serviceStatus.getCommandsState() != 0 ? View.VISIBLE : View.GONE);
        technicalServiceText.setTextColor(serviceStatus.getTechnicalServiceState() == 1 ? Color.WHITE : getColor(R.color.darkGrayRenvaTro));
        commandsText.setTextColor(serviceStatus.getCommandsState() == 1 ? Color.WHITE : getColor(R.color.darkGrayRenvaTro));
    }

    /**
     * Cancelling the notification dialog skips the request and moves on to location when it is
     * needed.
     */
    private void onNotificationDialogCancel(DialogInterface dialogInterface) {
        if (shouldAskLocationPermission()) {
            showLocationPermissionDialog();
        }
    }

    /**
     * Returns the kotlin.Unit type that the factory's Kotlin callback expects. The method returns
     * null, since the value is not used here.
     */
    private kotlin.Unit onLocationDialogResult(Boolean result) {
        if (result) {
            PermissionUtils.requestLocationPermission(this);
        } else if (shouldAskBatteryPermission()) {
            showBatteryPermissionDialog();
        }
        return null;
    }

    private void onLocationDialogCancel(DialogInterface dialogInterface) {
        if (shouldAskBatteryPermission()) {
            showBatteryPermissionDialog();
        }
    }

    /**
     * A null or false result counts as a refusal.
     */
    private void onBatteryDialogResult(Object result) {
        if (result != null && (Boolean) result) {
            PermissionUtils.requestBatteryOptimization(this);
        } else {
            permissionDeclined = true;
        }
    }

    private void onBatteryDialogCancel(DialogInterface dialog) {
        permissionDeclined = true;
    }

    private void onNotificationDialogResult(Object result) {
        PermissionUtils.requestNotificationPermission(this, null);
    }

    /**
     * Saves the title only while the pager is in front, so an open overlay's title never replaces
     * the saved pager title.
     */
    private void onMenuButtonClick(View view) {
        menuLayout.setVisibility(View.VISIBLE);
        if (!functionsFrame.isShown()) {
            titleBackup = titleView.getText().toString();
        }
    }

    private void onSettingsButtonClick(View view) {
        openSettings();
    }

    private void onPhotoClick(View view) {
        showPhotoOptions();
    }

    /**
     * Clears the overlay's back stack before showing the notification center, then closes the
     * menu.
     */
    private void onNotifCenterClick(View view) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        replaceFragment(getSupportFragmentManager(), new NotificationCenterFragment());
        viewPager.setVisibility(View.GONE);
        functionsFrame.setVisibility(View.VISIBLE);
        titleView.setText(TitleFormatter.format(getString(R.string.notification_center)));
        tabLayout.getTabAt(0);
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * A disabled item ignores clicks. An enabled one opens the fragment that matches its title,
     * with the same title that setUpAdditionalMenuItem showed.
     */
    private void onAdditionalMenuClick(View view) {
        if (firstMenuItem.isEnabled()) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(fm, createFunctionFragment(firstMenuItem.getTitle()));
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleView.setText(getFunctionTitle(firstMenuItem.getTitle()));
            tabLayout.getTabAt(0);
            menuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * State 2 ignores the click. Any other state opens the request form in a cleared overlay.
     */
    private void onTechnicalServiceClick(View view) {
        if (serviceStatus.getTechnicalServiceState() != 2) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(fm, new RequestServiceFragment());
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleView.setText(TitleFormatter.format(getString(R.string.awcc_technical_service)));
            tabLayout.getTabAt(0);
            menuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The overlay title is copied from the menu label, so the configured commands name carries
     * over.
     */
    private void onCommandsClick(View view) {
        if (serviceStatus.getCommandsState() != 2) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(fm, new CommandsFragment());
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleView.setText(commandsText.getText().toString());
            tabLayout.getTabAt(0);
            menuLayout.setVisibility(View.GONE);
        }
    }

    private void onConfigClick(View view) {
        openSettings();
        menuLayout.setVisibility(View.GONE);
    }

    private void onCloseMenuClick(View view) {
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the back stack first. With the settings lock on, the same four conditions as the
     * alarm lock must all hold before the access check runs. A denial leaves the screen as it is.
     */
    private void openSettings() {
        getSupportFragmentManager().popBackStack(null, 1);
        if (
                RenvaTroApplication.getConfigStore().getLockEnabled() != null &&
                        RenvaTroApplication.getConfigStore().getLockEnabled().equals("true") &&
                        RenvaTroApplication.getInstance().getSettingsLock() == 1 &&
                        SeguridadFragment.lockPolicy.isEnabled(this)
        ) {
            AccessGuard.verify(this, new AccessGuard.Callback() {
                @Override
                public void onDenied() {
                }

                @Override
                public void onGranted() {
                    replaceFragment(getSupportFragmentManager(), new SettingsFragment());
                    viewPager.setVisibility(View.GONE);
                    functionsFrame.setVisibility(View.VISIBLE);
                    titleView.setText(TitleFormatter.format(getString(R.string.settings)));
                    tabLayout.getTabAt(0);
                }
            });
        } else {
            replaceFragment(getSupportFragmentManager(), new SettingsFragment());
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleView.setText(TitleFormatter.format(getString(R.string.settings)));
            tabLayout.getTabAt(0);
        }
    }

    /**
     * The menu dialog passes an Integer. onPhotoOptionSelected treats 0 as the gallery and 1 as
     * the camera.
     */
    public void showPhotoOptions() {
        MenuDialog dialog = new MenuDialog(this,
                result -> onPhotoOptionSelected(result));
        dialog.show();
    }

    /**
     * For each type, the code dialog gets that type's cancel code and cannot be cancelled or
     * dismissed by touch. Its callback opens the map with the value it passes. On-my-way and other
     * unknown types take the tertiary branch.
     */
    public void confirmAlarm(String alarmType) {
        ValueCallback cb = new ValueCallback() {
            @Override
            public void onResult(Object v) {
                openAlarmMap(v);
            }
        };
        if (alarmType.equals(AlarmType.PRIMARY)) {
            // showLoginDialog starts true, is set to true in bindViews and to false only for a
            // button launch.
            // When true, the alarm is sent only after the code dialog succeeds, and the early
            // return stops the map from also opening directly.
            if (showLoginDialog) {
                CodeDialog codeDialog = new CodeDialog(this, alarmType,
                        RenvaTroApplication.getReaderConfig().getPrimaryCancelCode(), cb);
                codeDialog.setCanceledOnTouchOutside(false);
                codeDialog.setCancelable(false);
                codeDialog.show();
                return;
            }
        } else if (alarmType.equals(AlarmType.SECONDARY)) {
            if (showLoginDialog) {
                CodeDialog codeDialog = new CodeDialog(this, alarmType,
                        RenvaTroApplication.getReaderConfig().getSecondaryCancelCode(), cb);
                codeDialog.setCanceledOnTouchOutside(false);
                codeDialog.setCancelable(false);
                codeDialog.show();
                return;
            }
        } else {
            if (showLoginDialog) {
                CodeDialog codeDialog = new CodeDialog(this, alarmType,
                        RenvaTroApplication.getReaderConfig().getTertiaryCancelCode(), cb);
                codeDialog.setCanceledOnTouchOutside(false);
                codeDialog.setCancelable(false);
                codeDialog.show();
                return;
            }
        }
        openAlarmMap(alarmType);
    }

    /**
     * The command dialog cannot be dismissed by touch or back. Its callback opens the on-my-way
     * map.
     */
    public void showCommandDialog() {
        commandDialog = new CommandDialog(this, new ValueCallback() {
            @Override
            public void onResult(Object v) {
                openOnMyWayMap(v);
            }
        });
        commandDialog.setCanceledOnTouchOutside(false);
        commandDialog.setCancelable(false);
        commandDialog.show();
    }

    /**
     * The resource value "not_set" turns this dialog off. Any other text is shown with a single
     * accept button.
     */
    private void showAppNotAvailableDialog() {
        String notAvailable = getString(R.string.text_app_not_available);
        if (!notAvailable.contentEquals("not_set")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(notAvailable);
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Ignores its argument and always opens the on-my-way map with that type's codes.
     */
    public void openOnMyWayMap(Object value) {
        Intent intent = new Intent(this, MapAlarmsActivity.class);
        intent.putExtra("code", getAlarmCode(AlarmType.ON_MY_WAY));
        intent.putExtra("cancelCode", getCancelCode(AlarmType.ON_MY_WAY));
        intent.putExtra("alarm", AlarmType.ON_MY_WAY);
        startActivity(intent);
    }

    /**
     * Flips hide mode, saves it, closes the options panel and redraws the switch and the icon.
     */
    private void onHideModeClick(View view) {
        hideModeActive = !hideModeActive;
        TrackingSettings.setHideMode(hideModeActive);
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
        updateHideModeViews();
    }

    private void onMenuLayoutClick(View view) {
        menuLayout.setVisibility(View.GONE);
    }

    private void onTrackingOptionsClick(View view) {
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
    }

    private void onUpdatePositionClick(View view) {
        sendLocationNow();
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
    }

    /**
     * Has three outcomes. With no user info, the account is cleared and a dialog ends in the
     * refusal broadcast. A malformed login user shows an error. Otherwise the session is stored
     * and the loaders start. For example, " 5551234567 " trims to "5551234567", whose last six
     * characters are "234567".
     */
    private void onLoginResult(Session session) {
        String phoneString = RenvaTroApplication.getReaderConfig().getLoginUser().trim();
        String shortPhoneString = null;
        if (phoneString != null) {
            // Takes the last six characters of the trimmed login user, or all of a shorter one.
            shortPhoneString = phoneString.substring(Math.max(0, phoneString.length() - 6));
        }
        String password = RenvaTroApplication.getReaderConfig().getLoginPassword();
        if (session.getUserInfo() == null) {
            new DebugLogger().logError(
                    getResources()
                            .getString(R.string.no_account));
            Toast.makeText(this,
                            getResources().getString(R.string.no_account),
                            Toast.LENGTH_LONG)
                    .show();
            clearAccount();
            RenvaTroApplication.getInstance().clearConnectionData();
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);
            alertDialogBuilder.setMessage(R.string.nak_message);
            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent nakIntent = new Intent("com.smartpanics.android.MakroAPP2.NAK_BROADCAST");
                            sendBroadcast(nakIntent);
                        }
                    });
            try {
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (shortPhoneString.contains(":") || phoneString.contains("null")) {
            Toast.makeText(this, getResources().getString(R.string.login_error),
                            Toast.LENGTH_LONG)
                    .show();
        } else {
            // Stores the session and starts the step chain at tabPositions[0]. The three loaders
            // also run once directly with a null listener. Then the license is checked and a
            // separate login happens if the user's credentials differ.
            RenvaTroApplication.getInstance().setLoginResponse(session, false);
            RenvaTroApplication.getInstance().setHomeActivity(this);
            RenvaTroApplication.getInstance().loadAllData();
            String license = session.getLicenseInfo().getText();
            new DebugLogger().setLogConfig(RenvaTroApplication.getReaderConfig().getLogConfig());
            tabIndex = 0;
            loadStep(tabPositions[0]);
            final EmailsLoader emailsLoaderMainActivity = new EmailsLoader();
            emailsLoaderMainActivity.load(null);
            final ModulesLoader alarmModuleLoaderMainActivity = new ModulesLoader();
            alarmModuleLoaderMainActivity.load(null);
            final GeofencesLoader geofensesLoaderMainActivity = new GeofencesLoader();
            geofensesLoaderMainActivity.load(null);
            restartIfNeeded();
            checkLicense(license);
            loginIfDifferent(new Credentials(phoneString, password),
                    new Credentials(
                            RenvaTroApplication.getServerConfig().getHost(),
                            String.valueOf(RenvaTroApplication.getServerConfig().getPort())
                    )
            );
        }
    }


    /**
     * Does nothing without a configured host. Both callbacks hide the inherited loading dialog if
     * it exists. A session goes to onLoginResult, and an error is logged and shown as a toast.
     */
    protected void reloadSession(final boolean isChangingUser) {
        if (RenvaTroApplication.getServerConfig().getHost() != null) {
            DefaultObserver<Session> loginCallback =
                    new DefaultObserver<Session>() {

                        @Override
                        public void onNext(Session session) {
                            if (loadingDialog != null) {
                                loadingDialog.hide();
                            }
                            // onLoginResult handles both outcomes.
                            onLoginResult(session);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (loadingDialog != null) {
                                loadingDialog.hide();
                            }
                            // If reading the message throws, the log gets the text "null" in its
                            // place.
                            String errMsg;
                            try {
                                errMsg = e.getMessage();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                errMsg = "null";
                            }
                            new DebugLogger().logError("Unable to connect to the server, contact your provider. " + errMsg);
                            Toast.makeText(HomeActivity.this,
                                            getResources().getString(R.string.login_error),
                                            Toast.LENGTH_LONG)
                                    .show();
                        }

                        @Override
                        public void onComplete() {
                        }
                    };
            LoginTask loginRequest =
                    new LoginTask(JobExecutor.getInstance(),
                            UiThread.getInstance());
            ServerParams sp = new ServerParams(RenvaTroApplication.getServerConfig().getUser(),
                    RenvaTroApplication.getServerConfig().getPassword());
            loginRequest.setServerParams(sp);

            loginRequest.execute(loginCallback);
        }
    }

    /**
     * Recreates the activity with the same intent. The new instance starts with a null saved state
     * and handles that intent's alarm and push extras again.
     */
    public void restartIfNeeded() {
        if (serviceStatus.needsRestart()) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * Compares the string forms of the two credentials. Only a difference triggers
     * loginWithCredentials.
     */
    private void loginIfDifferent(Credentials userEnteredCredentials, Credentials serverCredentials) {
        if (userEnteredCredentials.toString().equals(serverCredentials.toString())) {
            return;
        }
        loginWithCredentials(userEnteredCredentials);
    }

    /**
     * Uses the same title matching as getFunctionTitle. A title that matches nothing returns null.
     */
    private Fragment createFunctionFragment(String titleFromDrawer) {
        if (getString(R.string.my_alarms).toUpperCase().equals(titleFromDrawer)) {
            return new AlarmListFragment();
        } else if (getString(R.string.utilities).toUpperCase().equals(titleFromDrawer)) {
            return new AlertsFragment();
        } else if (getString(R.string.my_vehicles).toUpperCase().equals(titleFromDrawer)) {
            return new MyVehiclesFragment();
        } else if (getString(R.string.groups).toUpperCase().equals(titleFromDrawer)) {
            return new GroupFragment();
        } else if (getString(R.string.accounts).toUpperCase().equals(titleFromDrawer)) {
            return new AccountsFragment();
        } else if (getString(R.string.videos_android).toUpperCase().equals(titleFromDrawer)) {
            return new CamerasFragment();
        } else if (getString(R.string.my_Environment).toUpperCase().equals(titleFromDrawer)) {
            return new EnvironmentFragment();
        } else {
            return null;
        }
    }

    /**
     * Needs a primary code. With the lock on, which needs all four conditions, the access check
     * runs first and a denial clears the in-progress flag. A missing code also clears the flag and
     * shows an error, so a later alarm is not blocked.
     */
    @Override
    public void sendPrimaryAlarm() {
        if (RenvaTroApplication.getReaderConfig().getPrimaryCode() != null) {
            if (
                    RenvaTroApplication.getConfigStore().getLockEnabled() != null &&
                            RenvaTroApplication.getConfigStore().getLockEnabled().equals("true") &&
                            RenvaTroApplication.getInstance().getAlarmLock() == 1 &&
                            SeguridadFragment.lockPolicy.isEnabled(HomeActivity.this)
            ) {
                AccessGuard.verify(HomeActivity.this, new AccessGuard.Callback() {
                    @Override
                    public void onDenied() {
                        RenvaTroApplication.getInstance().setAlarmInProgress(false);
                    }

                    @Override
                    public void onGranted() {
                        confirmAlarm(AlarmType.PRIMARY);
                    }
                });
            } else {
                confirmAlarm(AlarmType.PRIMARY);
            }
        } else {
            RenvaTroApplication.getInstance().setAlarmInProgress(false);
            Toast.makeText(this, getResources().getString(R.string.login_error),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Works like sendPrimaryAlarm, but checks the tertiary code and confirms the tertiary type.
     */
    @Override
    public void sendTertiaryAlarm() {
        if (RenvaTroApplication.getReaderConfig().getTertiaryCode() != null) {
            if (

                    RenvaTroApplication.getConfigStore().getLockEnabled() != null &&
                            RenvaTroApplication.getConfigStore().getLockEnabled().equals("true") &&
                            RenvaTroApplication.getInstance().getAlarmLock() == 1 &&
                            SeguridadFragment.lockPolicy.isEnabled(this)
            ) {
                AccessGuard.verify(this, new AccessGuard.Callback() {
                    @Override
                    public void onDenied() {
                        RenvaTroApplication.getInstance().setAlarmInProgress(false);
                    }

                    @Override
                    public void onGranted() {
                        confirmAlarm(AlarmType.TERTIARY);
                    }
                });
            } else {
                confirmAlarm(AlarmType.TERTIARY);
            }
        } else {
            RenvaTroApplication.getInstance().setAlarmInProgress(false);
            Toast.makeText(this, getResources().getString(R.string.login_error),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Any option other than 0 or 1 is ignored.
     */
    private void onPhotoOptionSelected(Object option) {
        switch ((Integer) option) {
            case (0):
                pickImageFromGallery();
                break;
            case (1):
                takeProfilePhoto();
        }
    }

    // A refused device or rejected terms: the task's screens close and the launcher routes to the connection screens.
    private final BroadcastReceiver nakReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Combining CLEAR_TASK with NEW_TASK starts the splash screen in an emptied task, and
            // finish then closes this instance.
            startActivity(new Intent(HomeActivity.this, SplashActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
    };

    /**
     * A showBadge broadcast switches both icons to their unread drawables and rebuilds the menu.
     * Any other broadcast refreshes the tracking views. The Bluetooth icon is only ever shown
     * here, never hidden.
     */
    private BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("showBadge", false)) {
                notifCenterIcon.setImageDrawable(notifCenterIcon
                        .getContext()
                        .getDrawable(R.drawable.ic_centro_not_on));
                navButtonView.setImageDrawable(navButtonView.getContext()
                        .getDrawable(R.drawable.menu_notif));
                setUpMenu();
            } else {
                updateTrackingViews();
            }
            if (RenvaTroApplication.getReaderConfig().getBluetoothDevicesCount() != 0 && ConnectivityUtils.isEnabled()) {
                bluetoothIcon.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Static, so it works on the icons of the last bound instance. Both icons always switch
     * together between their unread and read drawables.
     */
    private static void updateNotificationBadge(boolean hasUnread) {
        if (hasUnread) {
            notifCenterIcon.setImageDrawable(notifCenterIcon
                    .getContext()
                    .getDrawable(R.drawable.ic_centro_not_on));
            navButtonView.setImageDrawable(navButtonView.getContext()
                    .getDrawable(R.drawable.menu_notif));

        } else {
            notifCenterIcon.setImageDrawable(notifCenterIcon
                    .getContext()
                    .getDrawable(R.drawable.ic_centro_not));
            navButtonView.setImageDrawable(navButtonView.getContext()
                    .getDrawable(R.drawable.menu));
        }
    }

    /**
     * Asks the application context's location service, so it does not depend on this activity's
     * own locationManager.
     */
    private boolean isGpsEnabled() {
        return ((LocationManager) RenvaTroApplication.getInstance().getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void openPendingAlarmMap() {
        // When the network is active on resume and an alarm is pending, the primary alarm map is
        // started with NEW_TASK and BROUGHT_TO_FRONT.
        if (NetworkStatus.isActive() && RenvaTroApplication.getInstance().isAlarmInProgress()) {
            // Always sends the primary alarm's codes and type, whichever alarm set the in-progress
            // flag.
            Intent intent = new Intent(RenvaTroApplication.getInstance(), MapAlarmsActivity.class);
            intent.putExtra("code", RenvaTroApplication.getReaderConfig().getPrimaryCode());
            intent.putExtra("cancelCode", RenvaTroApplication.getReaderConfig().getPrimaryCancelCode());
            intent.putExtra("alarm", AlarmType.PRIMARY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Switches the pager to the group tab by its icon and closes the overlay.
     */
    public static void returnToPager() {
        viewPager.setCurrentItem(pagerAdapter.getPositionForIcon(R.drawable.ic_tab_group));
        functionsFrame.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /** Shows the pager on the alarms (functions) tab, as navigateTo(0) does, closing any function frame. */
    public static void showFunctionsTab() {
        viewPager.setCurrentItem(pagerAdapter.getPositionForIcon(R.drawable.ic_tab_alarms));
        functionsFrame.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Steps 1, 2 and 3 set the modules, mails and geofences loaded flags in the config store. Any
     * other number only moves the chain on.
     */
    @Override
    public void onLoaded(int item) {
        switch (item) {
            case 1:
                RenvaTroApplication.getConfigStore().setModulesLoaded(true);
                break;
            case 2:
                RenvaTroApplication.getConfigStore().setMailsLoaded(true);
                break;
            case 3:
                RenvaTroApplication.getConfigStore().setGeofencesLoaded(true);
                break;
        }
        loadNextStep();
    }

    @Override
    public void refreshStatus() {
        updateStatus();
    }

    /**
     * Opens the item's URL in the web view screen and tags the source as the alarms list.
     */
    @Override
    public void openAlarmUrl(AlarmItem item) {
        Intent webIntent = new Intent(this, ShowWebViewActivity.class);
        webIntent.putExtra("from_activity", "act_my_alarms");
        webIntent.putExtra("EXTRA_URL", item.getUrl());
        this.startActivity(webIntent);
    }

    /**
     * Passes the item's name, icon, alert code, color and icon resource to the compose screen,
     * with the alarms title and a fixed icon type of 200.
     */
    @Override
    public void openAlertCompose(AlarmItem item) {
        Intent alertComposeIntent = new Intent(this, AlertaComposeActivity.class);

        alertComposeIntent.putExtra("EXTRA_NAME", item.getName());
        alertComposeIntent.putExtra("EXTRA_ICON", item.getIcon());
        alertComposeIntent.putExtra("EXTRA_TYPE_ICON", 200);
        alertComposeIntent.putExtra("EXTRA_ALERT_CODE", item.getAlertCode());
        alertComposeIntent.putExtra("EXTRA_COLOR", item.getColor());
        alertComposeIntent.putExtra("EXTRA_TITLE", getString(R.string.my_alarms));
        alertComposeIntent.putExtra("EXTRA_ICON_RESOURCE", item.getIconResource());
        this.startActivity(alertComposeIntent);
    }

    /**
     * Works like sendPrimaryAlarm, but checks the secondary code and confirms the secondary type.
     */
    @Override
    public void sendSecondaryAlarm() {
        if (RenvaTroApplication.getReaderConfig().getSecondaryCode() != null) {
            if (
                    RenvaTroApplication.getConfigStore().getLockEnabled() != null &&
                            RenvaTroApplication.getConfigStore().getLockEnabled().equals("true") &&
                            RenvaTroApplication.getInstance().getAlarmLock() == 1 &&
                            SeguridadFragment.lockPolicy.isEnabled(HomeActivity.this)
            ) {
                AccessGuard.verify(HomeActivity.this, new AccessGuard.Callback() {
                    @Override
                    public void onDenied() {
                        RenvaTroApplication.getInstance().setAlarmInProgress(false);
                    }

                    @Override
                    public void onGranted() {
                        confirmAlarm(AlarmType.SECONDARY);
                    }
                });
            } else {
                confirmAlarm(AlarmType.SECONDARY);
            }
        } else {
            RenvaTroApplication.getInstance().setAlarmInProgress(false);
            Toast.makeText(this, getResources().getString(R.string.login_error),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Without the CALL_PHONE permission it returns silently and asks for nothing. With it,
     * ACTION_CALL dials the item's number at once, and a missing dialer is only logged.
     */
    @Override
    public void callAlarmPhone(AlarmItem item) {
        try {
            if (ContextCompat.checkSelfPermission(
                    this, android.Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                return;
            }
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + item.getPhone()));
            startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
            Log.e("Calling a Phone Number", "Call failed", activityException);
        }
    }

    /**
     * Logs each key release, then leaves the handling to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("KEY", keyCode + " - " + event);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Logs every dispatched key event without changing how it is dispatched.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i("KEY", "Disparo");
        return super.dispatchKeyEvent(event);
    }
}
