/*
 * Before each test, the project's Server class is started by reflection on a free port with the
 * packaged accounts file. The server config is then pointed at the loopback host and that port,
 * ApiClient is reset, and a LoginRequest logs in, with the resulting Session stored on the
 * application. Tests open EnvironmentFragment in a bare FragmentActivity and poll its lists, bind
 * the event and member adapters directly on data fetched from the server, and run GetEventMedia.
 * Some tests stop the server partway through to cover failures.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.UserJourney.waitFor;
import static usecase.UseCaseResults.await;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.MemberLocation;
import com.renvatro.android.smartpanicsNG.domain.awcc.AlarmsResponse;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiClient;
import executor.JobExecutor;
import http.GetRequest;
import interactor.GetEventMedia;
import login.LoginCredentials;
import model.MediaFile;
import model.Session;
import requests.LoginRequest;
import thread.UiThread;

/** The environment tab's lists and media, on what the stand-in server (stubs/server) sends. */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

    private HttpServer server;
    /**
     * The application context is used to inflate rows and resolve colors in the adapter tests.
     */
    private final Context context = RenvaTroApplication.getInstance();

    @Before
    public void startServerAndLogIn() throws Exception {
        // Server is reached by reflection because Java cannot import a class in the unnamed
        // package into a named one. start(int, Path) is static, so the receiver is null, and port
        // 0 picks a free port.
        server = (HttpServer) Class.forName("Server").getMethod("start", int.class, Path.class)
                .invoke(null, 0, Paths.get("stubs/server/accounts.json"));
        RenvaTroApplication.getServerConfig().setIp("http://127.0.0.1");
        RenvaTroApplication.getServerConfig().setPort(String.valueOf(server.getAddress().getPort()));
        // ApiClient is reset after the IP and port change, so the login and later requests use
        // this test's server.
        ApiClient.reset();
        LoginRequest login = new LoginRequest(JobExecutor.getInstance(), UiThread.getInstance());
        login.setParams(new LoginCredentials("Ana Ruiz", "5550101"));
        // await blocks until the login delivers its result, which is cast to Session and kept on
        // the application for the calls that follow.
        RenvaTroApplication.getInstance().setLoginResponse((Session) await(login), false);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<EventRecord> nearbyEvents() {
        // A one-element array receives the response body from run, which returns whether the
        // request succeeded.
        String[] body = new String[1];
        assertTrue(new GetRequest(ApiClient.getBaseUrl() + "/rest/search/getEventosMiEntorno?imei=x", "", null).run(body));
        return new Gson().fromJson(body[0], AlarmsResponse.class).getRows();
    }

    @Test
    public void tabLoadsTheGroupMembersFromTheServerOnceTheMapIsReady() throws Exception {
        FragmentActivity activity = openTab(new EnvironmentFragment());
        RecyclerView members = activity.findViewById(R.id.rvUsersEnvironment);
        // Polls up to 500 times every 10 ms, because the member list gets its adapter only after
        // the members load once the map is ready.
        for (int i = 0; i < 500 && members.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Measure and layout make the RecyclerView create its rows; without them getChildAt(0)
        // would have no row to return.
        members.measure(0, 0);
        members.layout(0, 0, 1080, 1920);
        assertEquals(1, members.getAdapter().getItemCount());
        assertEquals("Pedro Ruiz", ((TextView) members.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
    }

    private FragmentActivity openTab(EnvironmentFragment tab) {
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return activity;
    }

    private static int rows(FragmentActivity activity, int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
        // Returns -1 while there is no adapter, which tells apart "not loaded yet" from a loaded
        // but empty list.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    @Test
    public void tabBuiltAgainShowsEachMemberAndEventOnce() throws Exception {
        EnvironmentFragment tab = new EnvironmentFragment();
        FragmentActivity activity = openTab(tab);
        waitFor(() -> rows(activity, R.id.rvEventList) >= 0);
        int events = rows(activity, R.id.rvEventList);
        // Detaching and attaching again rebuilds the fragment's view; equal counts before and
        // after show the lists are not filled twice.
        activity.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        waitFor(() -> rows(activity, R.id.rvEventList) >= 0);
        assertEquals(1, rows(activity, R.id.rvUsersEnvironment));
        assertEquals(events, rows(activity, R.id.rvEventList));
    }

    @Test
    public void tabStopsLoadingWhenTheServerDoesNotAnswer() throws Exception {
        server.stop(0);
        FragmentActivity activity = openTab(new EnvironmentFragment());
        TextView loading = activity.findViewById(R.id.view_loading_text_txt);
        // Loading ended with a message: the text is not empty and its container is gone.
        waitFor(() -> loading.length() > 0 && activity.findViewById(R.id.view_loading_text).getVisibility() == View.GONE);
    }

    @Test
    public void eventRowsShowDistanceKindAndOwnAccount() {
        List<EventRecord> events = nearbyEvents();
        // Distances are in km: 2.6 is shown rounded as "At 3 km", and 0.4567 becomes 456.7 m,
        // shown as "At 457 m".
        events.get(0).setDistance(2.6);
        events.get(1).setDistance(0.4567);
        List<Integer> clicked = new ArrayList<>();
        // clicked collects the positions the adapter reports when a row is tapped.
        EnvironmentEventAdapter adapter = new EnvironmentEventAdapter(context, events, 0, 0, clicked::add);
        FrameLayout parent = new FrameLayout(context);

        EnvironmentEventAdapter.EventViewHolder own = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(own, 0);
        // The first event belongs to the account itself, so its text joins kind and user, the
        // group icon shows, and the card is red.
        assertEquals("Inseguridad: Pedro Ruiz", own.descriptionText.getText().toString());
        assertEquals(View.VISIBLE, own.myGroupIcon.getVisibility());
        assertEquals("At 3 km", own.distanceText.getText().toString());
        assertEquals("0", own.countText.getText().toString());
        assertEquals(ContextCompat.getColor(context, R.color.event_entorno_red), own.cardIcon.getCardBackgroundColor().getDefaultColor());

        EnvironmentEventAdapter.EventViewHolder other = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(other, 1);
        assertEquals("Incendio", other.descriptionText.getText().toString());
        assertEquals(View.GONE, other.myGroupIcon.getVisibility());
        assertEquals("At 457 m", other.distanceText.getText().toString());

        EnvironmentEventAdapter.EventViewHolder unknown = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(unknown, 2);
        // The third event's kind has no color of its own, so its card falls back to yellow.
        assertEquals(ContextCompat.getColor(context, R.color.event_entorno_yellow), unknown.cardIcon.getCardBackgroundColor().getDefaultColor());
        other.itemView.performClick();
        // Tapping the second row reports position 1 and nothing else.
        assertEquals(Collections.singletonList(1), clicked);
    }

    @Test
    public void memberRowTellsItsPosition() {
        MemberLocation member = new MemberLocation();
        member.setUser("Pedro Ruiz");
        member.setLatitud(19.435);
        member.setLongitud(-99.13);
        AtomicReference<String> chosen = new AtomicReference<>();
        // The listener joins latitude and longitude with a comma, so the doubles print as
        // "19.435,-99.13".
        UserAdapter adapter = new UserAdapter(context, Collections.singletonList(member), (lat, lon) -> chosen.set(lat + "," + lon));
        UserAdapter.UserViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Pedro Ruiz", ((TextView) row.itemView.findViewById(R.id.tvName)).getText().toString());
        row.itemView.performClick();
        assertEquals("19.435,-99.13", chosen.get());
    }

    @Test
    public void eventMediaComesWithServerAddresses() throws Exception {
        // await returns either the media list or a Throwable, hence the casts.
        List<MediaFile> media = (List<MediaFile>) await(new GetEventMedia(JobExecutor.getInstance(), UiThread.getInstance(), "1"));
        assertEquals(1, media.size());
        assertEquals("JPG", media.get(0).getType());
        // The media URL is built from the API base URL, the handler path and the file path.
        assertEquals(ApiClient.getBaseUrl() + "/handler/getImage?u=/images/codala/SPSOS.png", media.get(0).getUrl());
        // An unknown event id gives an empty list, not an error.
        assertTrue(((List<?>) await(new GetEventMedia(JobExecutor.getInstance(), UiThread.getInstance(), "99"))).isEmpty());
        server.stop(0);
        // Once the server is stopped, await returns the failure as a Throwable instead of throwing
        // it.
        assertTrue(await(new GetEventMedia(JobExecutor.getInstance(), UiThread.getInstance(), "1")) instanceof Throwable);
    }
}
