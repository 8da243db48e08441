/*
 * Drives the home screen end to end against a local HTTP server that answers from the accounts
 * JSON file, with the app logged in through a real LoginRequest. setUp starts the server, points
 * the server config at its port, logs in, builds HomeActivity and waits until the screen has
 * loaded the user id. Each test then works through Robolectric shadows for dialogs, started
 * activities, services, broadcasts and toasts. The get helper reads the server back, so results
 * are checked both on screen and on the server side. The tests cover the alarm countdown and its
 * cancel code, the terms banner, an on-my-way broadcast and the profile photo upload.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.UserJourney.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiClient;
import common.AlarmType;
import dialogs.CodeDialog;
import dialogs.CommandDialog;
import dialogs.ConfirmDialog;
import executor.JobExecutor;
import license.LicenseUtils;
import login.LoginCredentials;
import model.Session;
import observer.DefaultObserver;
import requests.LoginRequest;
import requests.ServiceClient;
import start.UserJourney;
import status.NetworkStatus;
import thread.UiThread;

/** The home screen against the stand-in server, logged in as the device of account 101 (stubs/server/accounts.json). */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server.
     */
    private HttpServer server;
    /**
     * The controller is kept, not just the activity, so a test can drive pause and resume on the
     * same screen.
     */
    private ActivityController<HomeActivity> home;
    private HomeActivity activity;
    private RenvaTroApplication app;
    /**
     * Base URL of the local server; get and the direct HTTP calls build their URLs from it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        // The Server class is loaded by name through reflection. start takes a port, 0 here, and
        // the accounts file to answer from; the real port is read back from the server's address.
        server = (HttpServer) Class.forName("Server").getMethod("start", int.class, Path.class)
                .invoke(null, 0, Paths.get("stubs/server/accounts.json"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RenvaTroApplication.getInstance();
        // The device id is set to dev-1. The server is later queried with imei=dev-1, while the
        // second login uses dev-2, so this value ties the device to the account rows.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        RenvaTroApplication.getServerConfig().setIp("http://127.0.0.1");
        RenvaTroApplication.getServerConfig().setPort(String.valueOf(server.getAddress().getPort()));
        RenvaTroApplication.getServerConfig().setName("Ana Ruiz");
        RenvaTroApplication.getServerConfig().setPhone("5550101");
        // Called after the address and port are set and before the first request is made.
        ApiClient.reset();
        NetworkStatus.setActive(false);
        // The login runs on JobExecutor and reports on the UI thread. The AtomicReference carries
        // the Session out of the observer, and waitFor polls until it has arrived.
        AtomicReference<Session> session = new AtomicReference<>();
        LoginRequest login = new LoginRequest(JobExecutor.getInstance(), UiThread.getInstance());
        login.setParams(new LoginCredentials("Ana Ruiz", "5550101"));
        login.execute(new DefaultObserver<Session>() {
            @Override
            public void onNext(Session value) {
                session.set(value);
            }
        });
        waitFor(() -> session.get() != null);
        // The session is stored in the application before HomeActivity is built, so the screen
        // starts already logged in.
        app.setLoginResponse(session.get(), false);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = home.get();
        // Setup finishes only after home has set the static user id to U5001. The photo test
        // depends on that id for its file name.
        waitFor(() -> "U5001".equals(RenvaTroApplication.userId));
    }

    @After
    public void tearDown() {
        // Stop delay 0 closes the server at once; the next setUp starts a new one.
        server.stop(0);
    }

    /**
     * Reads a whole response body as one string: the \A delimiter matches only at the start of
     * input, so next() returns everything. An empty body makes next() throw
     * NoSuchElementException.
     */
    private String get(String path) throws Exception {
        try (Scanner in = new Scanner(new URL(base + path).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void panicButtonCountsDownThenSendsTheAlarmThroughTheQueue() throws Exception {
        // sendPrimaryAlarm does not send at once; it first shows a CodeDialog countdown.
        activity.sendPrimaryAlarm();
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof CodeDialog);
        // Moving the main looper one second past COUNTDOWN_SECONDS lets the countdown run out,
        // after which the dialog must be closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CodeDialog.COUNTDOWN_SECONDS + 1));
        assertFalse(countdown.isShowing());

        // When the countdown ends, home starts the map screen with the alarm type and its code as
        // extras. For the primary type that code must be SPSOS.
        Intent map = UserJourney.nextStarted(activity, MapAlarmsActivity.class);
        assertNotNull(map);
        assertEquals(AlarmType.PRIMARY, map.getStringExtra("alarm"));
        String code = HomeActivity.getAlarmCode(AlarmType.PRIMARY);
        assertEquals("SPSOS", code);
        assertEquals(code, map.getStringExtra("code"));
        // Building the map activity from that intent must start AlarmBackgroundService. The
        // service intent carries a QUEUE_ID, and the queued request's URL must point at the alarm
        // handler.
        Robolectric.buildActivity(MapAlarmsActivity.class, map).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmBackgroundService.class.getName(), service.getComponent().getClassName());
        assertTrue(ServiceClient.getInstance().getUrl(service.getLongExtra("QUEUE_ID", -1)).contains("/handler/SmartPanicsAlarmHandler"));
        // Robolectric records started services but does not run them, so the service is built here
        // and given one start command. waitForAlarm then waits on the alarm with this code.
        Robolectric.buildService(AlarmBackgroundService.class, service).create().startCommand(0, 1);
        UserJourney.waitForAlarm(code);

        // Back from the map while the alarm is out: home shows, no map is opened again.
        home.pause().resume();
        assertNull(UserJourney.nextStarted(activity, MapAlarmsActivity.class));
    }

    @Test
    public void typingTheCancelCodeStopsTheCountdown() {
        // A wrong code must leave the countdown showing. Only the primary cancel code from the
        // reader config may close it.
        activity.sendPrimaryAlarm();
        Dialog countdown = ShadowDialog.getLatestDialog();
        ((EditText) countdown.findViewById(R.id.etCancelCode)).setText("0000");
        countdown.findViewById(R.id.btnCancelAlarm).performClick();
        assertTrue("a wrong code leaves the countdown running", countdown.isShowing());
        ((EditText) countdown.findViewById(R.id.etCancelCode)).setText(RenvaTroApplication.getReaderConfig().getPrimaryCancelCode());
        countdown.findViewById(R.id.btnCancelAlarm).performClick();
        // Time is moved past the countdown anyway, to show that a cancelled countdown never goes
        // on to open the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CodeDialog.COUNTDOWN_SECONDS + 1));
        assertFalse(countdown.isShowing());
        assertNull(UserJourney.nextStarted(activity, MapAlarmsActivity.class));
    }

    @Test
    public void termsFromTheServerShowUntilAccepted() throws Exception {
        // The terms banner becomes visible only after the license text has come in, so the test
        // waits for it.
        View terms = activity.findViewById(R.id.rlTerms);
        waitFor(() -> terms.getVisibility() == View.VISIBLE);
        String text = "Terms of use of the panic service: alarms are sent to the monitoring centre of your account.";
        assertEquals(text, ((TextView) activity.findViewById(R.id.tvLicense)).getText().toString());
        // Accepting hides the banner and stores the exact text shown as the accepted license.
        activity.findViewById(R.id.btnOk).performClick();
        assertEquals(View.GONE, terms.getVisibility());
        assertEquals(text, LicenseUtils.getAcceptedLicense());

        // A second home screen must not show the banner again for text already accepted. There is
        // no event to wait for, so the test lets one second of wall time pass before checking that
        // the banner stayed hidden.
        HomeActivity next = Robolectric.buildActivity(HomeActivity.class).setup().get();
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(View.GONE, next.findViewById(R.id.rlTerms).getVisibility());
    }

    @Test
    public void rejectedTermsAreReportedToTheServerAndLogOut() throws Exception {
        // Rejecting first asks for confirmation. idle runs the posted work so that the
        // ConfirmDialog is the latest dialog shown.
        activity.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        confirm.findViewById(R.id.dialog_confirm_ok).performClick();
        // After the confirm, the app must send the NAK broadcast, and the server must then hold an
        // event with code CLNA for this device's id.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.smartpanics.android.MakroAPP2.NAK_BROADCAST".equals(i.getAction())));
        assertTrue(get("/handler/SmartPanicsAlarmHandler?imei=dev-1").contains("\"code\":\"CLNA\""));
        // The progress view must be hidden again once the report is done.
        assertEquals(View.GONE, activity.findViewById(R.id.llProgress).getVisibility());
        waitFor(activity::isFinishing);
        // Home finishes. Following two starts from it, with next applied twice, must end on the
        // first connection step.
        assertEquals(ConnectionFirstStepActivity.class, UserJourney.next(UserJourney.next(activity)).getClass());
    }

    @Test
    public void onMyWayBroadcastShowsTheTripUntilItEnds() {
        // The broadcast carries a time and a tracking flag. A non-empty time must open a
        // CommandDialog that shows the time and the tracking-on text.
        Intent trip = new Intent("com.smartpanics.android.MakroAPP2.ON_MY_WAY_ALARM_BROADCAST")
                .putExtra("ON_MY_WAY_ALARM_TIME", "14:30").putExtra("ON_MY_WAY_TRACKING_DESTINATION", true);
        activity.sendBroadcast(trip);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommandDialog);
        assertEquals("14:30", ((TextView) dialog.findViewById(R.id.tvOnMyWayTime)).getText().toString());
        assertEquals(activity.getString(R.string.on_my_way_tracking_on),
                ((TextView) dialog.findViewById(R.id.tvOnMyWayTracking)).getText().toString());
        // The same broadcast with an empty time ends the trip and must close the dialog.
        activity.sendBroadcast(trip.putExtra("ON_MY_WAY_ALARM_TIME", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** The camera option of home's photo menu: the camera app writes a picture where home asked; its file name. */
    private String takeProfilePhoto(HomeActivity screen) throws Exception {
        // Taps the camera option in the photo menu. Home chooses the output file, and the name is
        // the last segment of the EXTRA_OUTPUT uri in the capture intent.
        screen.showPhotoOptions();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
        Intent shot = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        String name = ((android.net.Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // No camera runs under Robolectric, so the test writes a 40x40 JPEG itself, under the
        // requested name in the app's external files folder, before it reports RESULT_OK.
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "SmartPanics/" + name))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the result on the recorded request is what makes home pick up the picture
        // file and upload it.
        shadowOf(screen).receiveResult(shot, Activity.RESULT_OK, null);
        return name;
    }

    @Test
    public void profilePhotoIsUploadedAndLinkedToTheUser() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the package manager can resolve
        // the capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The file name joins the account id and the user id: account 101 and user U5001 give
        // 101_U5001.jpg.
        assertEquals("101_U5001.jpg", takeProfilePhoto(activity));
        // Search for the rows of account 101. The filter is a JSON array, URI-encoded for the
        // query string.
        String users = "/rest/search/smartpaniccuenta?filter=" + android.net.Uri.encode("[{\"property\":\"CuentaId\",\"value\":101}]");
        // The upload and the row update finish in the background. The lambda turns request errors
        // into false, so waitFor keeps polling instead of failing.
        waitFor(() -> {
            try {
                return get(users).contains("\"usu_cimagen\":\"101_U5001.jpg\"");
            } catch (Exception e) {
                return false;
            }
        });
        // The uploaded file must now be served from the gallery path with status 200.
        HttpURLConnection stored = (HttpURLConnection) new URL(base + "/gallery/101_U5001.jpg").openConnection();
        assertEquals(200, stored.getResponseCode());

        // Ana's phone logs in on another device: no row of the account holds this device's IMEI any more.
        HttpURLConnection login = (HttpURLConnection) new URL(base + "/rest/login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.getOutputStream().write("{\"phone\":\"5550101\",\"imei\":\"dev-2\"}".getBytes("UTF-8"));
        assertEquals(200, login.getResponseCode());
        // The user id is cleared so that the wait below can tell when the new home screen has
        // loaded it again.
        RenvaTroApplication.userId = null;
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> RenvaTroApplication.userId != null);
        // A snapshot of the rows before the second upload, to compare against afterwards.
        String before = get(users);

        // The toast record is cleared so the wait below sees only a toast raised by this upload.
        ShadowToast.reset();
        takeProfilePhoto(again);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The upload must now fail with the error toast and leave the account rows exactly as they
        // were.
        assertEquals(again.getString(R.string.error_uploading_picture), ShadowToast.getTextOfLatestToast());
        assertEquals(before, get(users));
    }
}
