/*
 * Exercises the alerts tab and the two screens it leads to. showOptions stores the given alert
 * items in the shared reader config and only then adds AlertsFragment to a fresh host activity, so
 * each test sets its alerts before the fragment exists. tapOption clicks the first child of an
 * option container. The tests cover an option whose URL waits for a GPS fix, an option with an
 * alert code that starts the compose screen, a file-chooser result routed back through the
 * fragment, the compose screen's request to a local stub server, and the device id filled into a
 * web view URL.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.ShowWebViewActivity;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ApiClient;

import model.AlertItem;

@SuppressWarnings("unchecked")
@RunWith(RobolectricTestRunner.class)
public class AlertsTabTest {

    private FragmentActivity host;
    private AlertsFragment fragment;

    /**
     * Grants location, camera and audio permissions to the test application before every test, so
     * no test depends on one of them being denied.
     */
    @Before
    public void grant() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private void showOptions(AlertItem... items) {
        ArrayList<AlertItem> list = new ArrayList<>();
        for (AlertItem item : items) list.add(item);
        // The alerts go into the reader config first; commitNow then adds the fragment
        // synchronously, so its view exists when this method returns.
        RenvaTroApplication.getReaderConfig().setAlerts(list);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new AlertsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /**
     * Clicks the first child of the option container with the given id rather than the container
     * itself.
     */
    private void tapOption(int id) {
        ((ViewGroup) fragment.requireView().findViewById(id)).getChildAt(0).performClick();
    }

    private WebView page() {
        return fragment.requireView().findViewById(R.id.wvPage);
    }

    @Test
    public void optionOpensItsPageWithTheLocationOnceAFixArrives() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled on the shadow LocationManager so the simulated fix below can be delivered
        // through that provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        showOptions(new AlertItem("Map", "", "http://127.0.0.1/map?lat={latitud}&lon={longitud}", 0));
        tapOption(R.id.option1);
        // Right after the tap the web view card is already shown, while the URL is checked only
        // once a fix has arrived.
        assertTrue(fragment.requireView().findViewById(R.id.cvWv).isShown());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.5);
        fix.setLongitude(-58.25);
        // simulateLocation hands the fix to the listeners and idling the main looper runs the
        // posted work; the {latitud} and {longitud} placeholders must then read -34.5 and -58.25.
        // startsWith allows anything appended after them.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("http://127.0.0.1/map?lat=-34.5&lon=-58.25"));
    }

    @Test
    public void optionWithAlertCodeOpensTheComposeScreen() {
        // An item with code ROB1 and an empty URL must start AlertaComposeActivity with that code
        // as EXTRA_ALERT_CODE and an EXTRA_ICON path ending in alert_icons/ROB1.png, the code plus
        // .png.
        showOptions(new AlertItem("Robo", "ROB1", "", 0));
        tapOption(R.id.option1);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(AlertaComposeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ROB1", next.getStringExtra("EXTRA_ALERT_CODE"));
        assertTrue(next.getStringExtra("EXTRA_ICON").endsWith("alert_icons/ROB1.png"));
    }

    @Test
    public void fileChosenForThePageComesBackThroughTheFragment() {
        // With no alerts the page web view still exists; the test calls onShowFileChooser on its
        // chrome client directly, with a minimal FileChooserParams whose intent is
        // ACTION_GET_CONTENT. The one-slot array lets the lambda keep the Uri[] handed back.
        showOptions();
        WebChromeClient client = shadowOf(page()).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        client.onShowFileChooser(page(), value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        // The chooser must be started for result with WebViewBase.FILE_CHOOSER_REQUEST; passing
        // that code with RESULT_OK to the fragment's onActivityResult must deliver the very same
        // Uri object to the callback, as assertSame checks.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(WebViewBase.FILE_CHOOSER_REQUEST, started.requestCode);
        Uri file = Uri.parse("content://media/1");
        fragment.onActivityResult(WebViewBase.FILE_CHOOSER_REQUEST, Activity.RESULT_OK, new Intent().setData(file));
        assertSame(file, chosen[0][0]);
    }

    @Test
    public void composeScreenSendsItsAlertCodeToTheServer() throws Exception {
        // The stub Server class is loaded by reflection from the default package; start with port
        // 0 binds a free port, which is then written into the server config next to the local
        // address, and ApiClient.reset is called only after both are stored.
        Class<?> serverClass = Class.forName("Server");
        HttpServer server = (HttpServer) serverClass.getMethod("start", int.class, Path.class)
                .invoke(null, 0, Paths.get("stubs/server/accounts.json"));
        try {
            RenvaTroApplication.getServerConfig().setIp("http://127.0.0.1");
            RenvaTroApplication.getServerConfig().setPort(String.valueOf(server.getAddress().getPort()));
            ApiClient.reset();
            Intent intent = new Intent(app(), AlertaComposeActivity.class).putExtra("EXTRA_NAME", "Robo")
                    .putExtra("EXTRA_TITLE", "Robo").putExtra("EXTRA_ALERT_CODE", "ROB1");
            AlertaComposeActivity screen = Robolectric.buildActivity(AlertaComposeActivity.class, intent).setup().get();
            screen.findViewById(R.id.btnComposeSend).performClick();
            // Polls up to 500 times with 10 ms sleeps, about 5 s, idling the main looper each time
            // because the send completes off the test thread; the loop stops early once the screen
            // is finishing.
            for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The server's static alarms list is read by reflection; its last entry must carry
            // code ROB1, and the screen must have finished after sending.
            Field field = serverClass.getDeclaredField("alarms");
            field.setAccessible(true);
            List<Map<String, Object>> alarms = (List<Map<String, Object>>) field.get(null);
            assertEquals("ROB1", alarms.get(alarms.size() - 1).get("code"));
            assertTrue(screen.isFinishing());
        } finally {
            // stop(0) in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void webViewScreenFillsTheDeviceIntoItsUrl() {
        // ANDROID_ID is set to dev-9 so the {imei} placeholder in EXTRA_URL can be checked: the
        // loaded URL must start with d=dev-9.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-9");
        Intent intent = new Intent(app(), ShowWebViewActivity.class)
                .putExtra("from_activity", "act_my_alarms").putExtra("EXTRA_URL", "http://127.0.0.1/alarms?d={imei}");
        ShowWebViewActivity screen = Robolectric.buildActivity(ShowWebViewActivity.class, intent).setup().get();
        String loaded = shadowOf((WebView) screen.findViewById(R.id.fra_alerts_webview)).getLastLoadedUrl();
        assertTrue(loaded.startsWith("http://127.0.0.1/alarms?d=dev-9"));
    }
}
