/*
 * Before each test, starts the server class named "Server" with an accounts file on a free port,
 * points the app's server config and ApiClient at it, and sets the secure ANDROID_ID to "dev-1" so
 * device lookups see a fixed id. Requests are built with JobExecutor and UiThread and awaited
 * through UseCaseResults.await, whose result is either the value or a Throwable. The tests cover
 * login by phone and by user password, app login storing the phone key, ApiClient picking up a new
 * port, device lookup before and after login, the ServiceClient queue, and an alarm upload
 * recorded by the handler.
 */
package requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static usecase.UseCaseResults.await;

import android.os.Looper;
import android.provider.Settings;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiClient;
import api.GroupApi;
import common.QueryBuilder;
import entities.DeviceInfo;
import executor.JobExecutor;
import login.LoginCredentials;
import login.LoginStore;
import model.Session;
import state.AppState;
import thread.UiThread;
import upload.UploadListener;
import upload.UploadTask;

/** The server calls of the app against the stand-in server (stubs/server) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Reflection is needed because Server lives in the default package, which a named package
        // cannot import; start is static and takes the port (0 for a free one) and the accounts
        // file.
        server = (HttpServer) Class.forName("Server").getMethod("start", int.class, Path.class)
                .invoke(null, 0, Paths.get("stubs/server/accounts.json"));
        pointAt(server.getAddress().getPort());
        // This id comes back as the device's imei in the device lookup test.
        Settings.Secure.putString(RenvaTroApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void pointAt(int port) {
        RenvaTroApplication.getServerConfig().setIp("http://127.0.0.1");
        RenvaTroApplication.getServerConfig().setPort(String.valueOf(port));
        RenvaTroApplication.getServerConfig().setPhone("5550101");
        // Reset so the next call builds its base url from the new ip and port; the group test
        // depends on this.
        ApiClient.reset();
    }

    private static Session login(String name, String phone) throws InterruptedException {
        LoginRequest login = new LoginRequest(JobExecutor.getInstance(), UiThread.getInstance());
        login.setParams(new LoginCredentials(name, phone));
        // Blocks until the request delivers, then casts the value to Session.
        return (Session) await(login);
    }

    @Test
    public void loginOfARegisteredPhoneGivesTheAccountAndItsConfiguration() throws Exception {
        // The phone is given with a dash, and the test expects it to match account 101 all the
        // same.
        Session session = login("Ana Ruiz", "555-0101");
        assertEquals(101, session.getAccount().getAccountId());
        assertFalse(session.getAccount().getToken().isEmpty());
        assertEquals("SPSOS", session.getConfig().get("sosAlarmCode").getAsString());
        // imagesUrl is expected to be built on this server's own base url.
        assertEquals(ApiClient.getBaseUrl() + "/images/A101", session.getConfig().get("imagesUrl").getAsString());
        assertEquals(150, session.getAccountConfig().getGeofenceDispersion());
    }

    @Test
    public void appLoginStoresThisDevicesPhoneKeyFromTheAccountSearch() throws Exception {
        LoginStore.setServerUrl("http://127.0.0.1");
        LoginStore.setName("Ana Ruiz");
        LoginStore.setPhone("5550101");
        RenvaTroApplication.getInstance().login();
        // Up to 1000 rounds of 10 ms; login runs asynchronously, so the main looper is idled until
        // the key shows up.
        for (int i = 0; i < 1000 && !"T101".equals(AppState.getTelIdKey()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("T101", AppState.getTelIdKey());
    }

    @Test
    public void groupLookUpGoesToTheServerConnectedLast() throws Exception {
        // The first call builds the service against the first server; after the server is replaced
        // and pointAt resets ApiClient, the second call must reach the new port.
        GroupApi.getService();
        server.stop(0);
        // Reassigning the field means the @After method stops this replacement server.
        server = start.UserJourney.startServer(0);
        pointAt(server.getAddress().getPort());
        assertTrue(GroupApi.getService().getGroupInfo("[]", 0).execute().isSuccessful());
    }

    @Test
    public void loginOfAnUnknownPhoneGivesNoAccount() throws Exception {
        // An unknown phone still yields a Session, just one with a null account, rather than an
        // error.
        assertNull(login("Nobody", "5559999").getAccount());
    }

    @Test
    public void userLoginNeedsTheUsersPassword() throws Exception {
        server.ServerParams device = new server.ServerParams("Ana Ruiz", "5550101");
        LoginRequest login = new LoginRequest(JobExecutor.getInstance(), UiThread.getInstance(), "ana", "4321");
        login.setServerParams(device);
        // The right password gives user info with an email; a wrong one gives a Session whose user
        // info is null.
        assertEquals("ana@example.org", ((Session) await(login)).getUserInfo().getEmail());
        login = new LoginRequest(JobExecutor.getInstance(), UiThread.getInstance(), "ana", "0000");
        login.setServerParams(device);
        assertNull(((Session) await(login)).getUserInfo());
    }

    @Test
    public void unreachableServerIsAnError() throws Exception {
        int port = server.getAddress().getPort();
        // Stopping the server and pointing at its old port makes the connection fail, so await
        // yields a Throwable.
        server.stop(0);
        pointAt(port);
        DeviceRequest device = new DeviceRequest(JobExecutor.getInstance(), UiThread.getInstance());
        device.setParams("A101");
        assertTrue(await(device) instanceof Throwable);
    }

    @Test
    public void deviceIsFoundInItsGroupOnceLoggedIn() throws Exception {
        DeviceRequest device = new DeviceRequest(JobExecutor.getInstance(), UiThread.getInstance());
        device.setParams("A101");
        // Before login the lookup fails; the same request object is awaited again after login and
        // then succeeds.
        assertTrue(await(device) instanceof Throwable);
        login("Ana Ruiz", "5550101");
        DeviceInfo info = (DeviceInfo) await(device);
        assertEquals("dev-1", info.getImei());
        assertEquals("T101", info.getDeviceId());
    }

    @Test
    public void queueSendsToTheRegisteredPathUntilCancelled() throws Exception {
        ServiceClient client = ServiceClient.getInstance();
        // Each registration gets its own id, and getUrl joins the base url with the registered
        // path.
        long first = client.register(new ServiceRequest("/a?x=1"));
        long second = client.register(new ServiceRequest("/b"));
        assertNotEquals(first, second);
        assertEquals(ApiClient.getBaseUrl() + "/a?x=1", client.getUrl(first));
        CountDownLatch sent = new CountDownLatch(1);
        AtomicReference<String> to = new AtomicReference<>();
        // The overridden send records "url#id" and releases the latch instead of uploading; the
        // task is built with a null listener.
        UploadTask task = new UploadTask(null) {
            @Override
            protected byte[] buildBody() {
                return new byte[0];
            }

            @Override
            protected String contentType() {
                return "text/plain";
            }

            @Override
            public boolean send(String url, String id) {
                to.set(url + "#" + id);
                sent.countDown();
                return true;
            }
        };
        client.execute(task, second);
        // execute sends on another thread, so the latch waits up to 5 s for send to be called.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        assertEquals(ApiClient.getBaseUrl() + "/b#" + second, to.get());
        client.cancel(second);
        // cancel removes the registration, after which getUrl answers null.
        assertNull(client.getUrl(second));
        to.set(null);
        client.execute(task, second);
        // A negative check cannot wait on the latch, so it sleeps 200 ms and then requires that
        // send was not called for the cancelled id.
        Thread.sleep(200);
        assertNull(to.get());
    }

    @Test
    public void alarmSentThroughTheQueueIsRecordedByTheHandler() throws Exception {
        long id = ServiceClient.getInstance().register(
                new ServiceRequest("/handler/SmartPanicsAlarmHandler" + QueryBuilder.build(true)));
        AtomicReference<String> outcome = new AtomicReference<>();
        AlarmRequest alarm = new AlarmRequest(new UploadListener() {
            @Override
            public void onPendingEvents(List<String> events, String eventId) {
            }

            @Override
            public void onSuccess(String eventId, long toastId, String category) {
                outcome.set("sent " + eventId);
            }

            @Override
            public void onFailure(String eventId, long toastId) {
                outcome.set("failed");
            }
        }, 1700000000000L, "SOS", 1, 0, "SPSOS", "dev-1", "19.43", "-99.13", "0", "NULL", 80, 0,
                "", "", "", "", "", ", sV");
        ServiceClient.getInstance().execute(alarm, id);
        // Up to 500 rounds of 10 ms, idling the main looper, where the listener's outcome is
        // delivered.
        for (int i = 0; i < 500 && outcome.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On success the listener receives the queue id as the event id.
        assertEquals("sent " + id, outcome.get());
        // A GET on the handler for imei dev-1 returns the recorded alarms as JSON text, read whole
        // with the \A delimiter.
        try (Scanner in = new Scanner(new URL(ApiClient.getBaseUrl() + "/handler/SmartPanicsAlarmHandler?imei=dev-1")
                .openStream(), StandardCharsets.UTF_8.name())) {
            String recorded = in.useDelimiter("\\A").next();
            assertTrue(recorded, recorded.contains("\"code\":\"SPSOS\"") && recorded.contains("\"latitude\":\"19.43\""));
        }
    }
}
