package start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.service.impl.HeartBeatService;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** What a user does: the stand-in server started, the app launched, the connection screens filled in, home opened. */
public final class UserJourney {
    private static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new WeakHashMap<>();

    private UserJourney() {
    }

    /**
     * The stand-in server of stubs/server on that port of 127.0.0.1 (0: any free one); a device with ANDROID_ID dev-1, on a
     * network with internet access, that may do all it asks.
     */
    public static HttpServer startServer(int port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, "android.permission.POST_NOTIFICATIONS");
        return serve(port, Paths.get("stubs/server/accounts.json"));
    }

    /** The stand-in server on that port with the accounts of that data file. */
    public static HttpServer serve(int port, Path accounts) throws Exception {
        return (HttpServer) Class.forName("Server").getMethod("start", int.class, Path.class).invoke(null, port, accounts);
    }

    /** Waits until the stand-in server has recorded an alarm line with that code from this device. */
    public static void waitForAlarm(String code) throws InterruptedException {
        waitFor(() -> {
            try {
                return recordedAlarms().contains("\"code\":\"" + code + "\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The alarm lines the stand-in server recorded from this device, as it serves them back. */
    public static String recordedAlarms() throws Exception {
        URL url = new URL("http://127.0.0.1:" + RenvaTroApplication.getServerConfig().getPort() + "/handler/SmartPanicsAlarmHandler?imei=dev-1");
        try (Scanner in = new Scanner(url.openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next activity of that type started from a screen, skipping the others; null when none is left. */
    public static Intent nextStarted(Activity from, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    /** The screen an activity started last, created and shown. */
    public static Activity next(Activity from) throws Exception {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** The screen the launcher hands on to: the connection screens on a new install or after a logout, else home. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return next(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /** The user comes back to a screen once the one it opened has finished. */
    public static void backTo(Activity screen) {
        SCREENS.get(screen).pause().resume();
    }

    /** The user leaves a screen with back: it finishes and is gone. */
    public static void leave(Activity screen) {
        screen.onBackPressed();
        SCREENS.get(screen).pause().stop().destroy();
    }

    private static Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        SCREENS.put(screen.get(), screen);
        return screen.get();
    }

    /** From the launcher of a new install: the typed address and port, then the name and phone, to the home screen. */
    public static HomeActivity connect(int port, String name, String phone) throws Exception {
        return enterNameAndPhone(typeServer(port), name, phone);
    }

    /** From the launcher of a new install: the typed address and port, tested, to the second connection screen. */
    public static Activity typeServer(int port) throws Exception {
        Activity first = launch();
        first.findViewById(R.id.btn_manual).performClick();
        ((EditText) first.findViewById(R.id.inputIp)).setText("127.0.0.1");
        ((EditText) first.findViewById(R.id.inputPuerto)).setText(String.valueOf(port));
        first.findViewById(R.id.buttonTest).performClick();
        waitFor(() -> first.findViewById(R.id.ll_conn_success).getVisibility() == View.VISIBLE);
        first.findViewById(R.id.buttonTest).performClick();
        return next(first);
    }

    /** On the second connection screen: the name and phone, then home once the login answered. */
    public static HomeActivity enterNameAndPhone(Activity second, String name, String phone) throws Exception {
        submitNameAndPhone(second, name, phone);
        return (HomeActivity) next(next(second));
    }

    /** On the second connection screen: the name and phone, until the screen closes once the login answered. */
    public static void submitNameAndPhone(Activity second, String name, String phone) throws Exception {
        ((EditText) second.findViewById(R.id.inputNombre)).setText(name);
        ((EditText) second.findViewById(R.id.inputTelefono)).setText(phone);
        second.findViewById(R.id.buttonContinue).performClick();
        waitFor(second::isFinishing);
    }

    /**
     * Home stays logged in through its own logins: the user's row is found, the user's login is kept, home stays open, and
     * the heartbeat the login scheduled reaches the server when its alarm fires.
     */
    public static void assertStaysLoggedIn(HomeActivity home, String userId) throws Exception {
        waitFor(() -> userId.equals(RenvaTroApplication.userId));
        waitFor(() -> !home.getSharedPreferences("LOGIN", Activity.MODE_PRIVATE).getString("user", "").isEmpty());
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertFalse(home.isFinishing());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(home.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent heartbeat = shadowOf(alarm.operation).getSavedIntent();
            if (HeartBeatService.class.getName().equals(heartbeat.getComponent().getClassName())) {
                Robolectric.buildService(HeartBeatService.class, heartbeat).create().startCommand(0, 1);
            }
        }
        waitForAlarm("SPHB");
    }
}
