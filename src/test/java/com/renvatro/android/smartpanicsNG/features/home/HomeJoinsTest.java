/*
 * Taps through screens reached from home and fires the home-screen widget's buttons. Before each
 * test, UserJourney starts a local server from the accounts file and logs in as the test account.
 * The helpers click a view and then drain the main looper, create a widget and find one of its
 * buttons, or click one tab of the sliding tab bar. Tests follow the activities that get started
 * with UserJourney.next and nextStarted. The widget tests also check the alarm countdown: a
 * cancelled one can be started again, a tap during a running countdown is ignored, and a countdown
 * comes before the map even when home had been left.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.UserJourney.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.contacts.ContactosActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.ShowWebViewActivity;
import com.renvatro.android.smartpanicsNG.features.taccount.cameras.VideoGroupActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;
import com.renvatro.android.smartpanicsNG.widget.WidgetProvider;
import com.smartpanics.android.MakroAPP2.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dialogs.CodeDialog;
import start.UserJourney;
import status.NetworkStatus;

/** Screens reached from home by taps, and the widget's alarms with home open, on account 101 of the stand-in server (stubs/server/accounts.json). */
@RunWith(RobolectricTestRunner.class)
public class HomeJoinsTest {
    private HttpServer server;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed in, and connect is given the real port read back from the server; it
        // returns the logged-in home activity.
        server = UserJourney.startServer(0);
        home = UserJourney.connect(server.getAddress().getPort(), "Ana Ruiz", "5550101");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * After the click the main looper is drained, so work the click posted, such as dialogs,
     * fragments and started activities, has run before the next step.
     */
    private void tap(int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A button of the widget, placed on the home screen. */
    private View widgetButton(int id) {
        // Each call creates a new widget from WidgetProvider with the widget layout and returns
        // the button with that id from the widget's view.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(home));
        return widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget)).findViewById(id);
    }

    /**
     * The tab views sit inside the TabLayout's first child, a strip whose children are the tabs in
     * order, so position counts from 0.
     */
    private void openTab(int position) {
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsOpenTheContactsAndShowTheSelfTestResult() throws Exception {
        // Contacts are reached through the navigation view and then the config entry. The
        // self-test result arrives later, so the test waits for its toast.
        tap(R.id.button_nav_view);
        tap(R.id.llConfig);
        tap(R.id.btnContacts);
        assertEquals(ContactosActivity.class, UserJourney.next(home).getClass());
        tap(R.id.btnSelfTest);
        waitFor(() -> home.getString(R.string.settings_test_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videosTabListsTheSavedGroupsAndOpensEach() throws Exception {
        // Tab 5 holds the video groups. Each pass opens the group manager, saves one group whose
        // single camera is written as name | URL, and returns home.
        openTab(5);
        for (String name : new String[]{"Shop", "Home"}) {
            tap(R.id.btnNewVideoGroup);
            Activity manager = UserJourney.next(home);
            ((EditText) manager.findViewById(R.id.etGroupName)).setText(name);
            ((EditText) manager.findViewById(R.id.etGroupCameras)).setText("Door | rtsp://127.0.0.1/" + name);
            manager.findViewById(R.id.btnSaveGroup).performClick();
            // Saving must finish the manager screen before the test goes back home.
            assertTrue(manager.isFinishing());
            UserJourney.backTo(home);
        }
        ListView groups = home.findViewById(R.id.lvVideoGroups);
        assertEquals(2, groups.getCount());
        // Position 1 is the second group saved, Home, so the group screen must show that name.
        groups.performItemClick(null, 1, 1);
        Activity group = UserJourney.next(home);
        assertEquals(VideoGroupActivity.class, group.getClass());
        assertEquals("Home", ((TextView) group.findViewById(R.id.tvGroupName)).getText().toString());
    }

    @Test
    public void alarmItemWithAPageOpensItWithTheDevicesLocation() throws Exception {
        // A last known passive location is set so that the page opened from an alarm item can
        // carry the device's coordinates.
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(19.43);
        here.setLongitude(-99.13);
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        // Tab 1 is opened first because a click on the tab already selected counts as a reselect,
        // not a selection, in TabLayout; the click back on tab 0 is then a real change of tab.
        openTab(1);
        openTab(0);
        ListView items = home.findViewById(R.id.lvAlarmItems);
        assertEquals("Street light out", items.getItemAtPosition(1));
        items.performItemClick(null, 1, 1);
        Activity page = UserJourney.next(home);
        assertEquals(ShowWebViewActivity.class, page.getClass());
        // The loaded page URL must end with the coordinates set above, 19.43 and -99.13, as lat
        // and lon query parameters.
        assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.fra_alerts_webview)).getLastLoadedUrl()
                .contains("&lat=19.43&lon=-99.13"));
    }

    @Test
    public void widgetFireAfterACancelledCountdownCountsDownAgainAndSends() throws Exception {
        NetworkStatus.setActive(false);
        View fire = widgetButton(R.id.widget_fire_button);
        fire.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog cancelled = ShadowDialog.getLatestDialog();
        ((EditText) cancelled.findViewById(R.id.etCancelCode)).setText("SPFIRC");
        // With the code typed above, cancelling must close this countdown at once.
        cancelled.findViewById(R.id.btnCancelAlarm).performClick();
        assertFalse(cancelled.isShowing());

        // A second tap must open a new CodeDialog, not reuse the cancelled one.
        fire.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog countdown = ShadowDialog.getLatestDialog();
        assertTrue(countdown instanceof CodeDialog && countdown != cancelled && countdown.isShowing());
        fire.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("a tap during the countdown is ignored", countdown, ShadowDialog.getLatestDialog());
        // Once the countdown has run out, the map is started. Building it starts the alarm
        // service, which is run by hand here and must deliver SPFIR.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CodeDialog.COUNTDOWN_SECONDS + 1));
        Robolectric.buildActivity(MapAlarmsActivity.class, UserJourney.nextStarted(home, MapAlarmsActivity.class)).setup();
        Intent alarm = shadowOf(home.getApplication()).getNextStartedService();
        assertEquals(AlarmBackgroundService.class.getName(), alarm.getComponent().getClassName());
        Robolectric.buildService(AlarmBackgroundService.class, alarm).create().startCommand(0, 1);
        UserJourney.waitForAlarm("SPFIR");
    }

    @Test
    public void widgetSosAfterHomeWasLeftCountsDownBeforeTheMap() throws Exception {
        NetworkStatus.setActive(false);
        // Home is left before the tap, so the widget has to start a new HomeActivity.
        UserJourney.leave(home);
        widgetButton(R.id.widget_sos_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The home screen built from that intent must show a countdown and must not have started
        // the map yet.
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, UserJourney.nextStarted(home, HomeActivity.class)).setup().get();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CodeDialog && d.isShowing()));
        assertNull(UserJourney.nextStarted(opened, MapAlarmsActivity.class));
    }

    @Test
    public void widgetImHereWithHomeOpenShowsTheImHereEvents() {
        widgetButton(R.id.widget_i_am_here_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Home is single-task: the running one gets the intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, UserJourney.nextStarted(home, HomeActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The new intent must swap the functions container to the I-am-here events fragment.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flFunciones) instanceof EventosEstoyAquiFragment);
    }
}
