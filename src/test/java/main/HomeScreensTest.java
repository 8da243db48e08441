/*
 * Hosts each home-screen fragment in a FragmentActivity, Host, that implements
 * AlarmListFragment.Listener and logs every listener call as a string, so tests can compare the
 * order of calls against a list. The tests cover the alarm buttons, taps on alarm items by kind,
 * the lock switch on the security screen, the notification badge, the pager adapter's icon lookup,
 * and CustomSwipeViewPager skipping disabled tabs.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;
import com.renvatro.android.smartpanicsNG.features.view.CustomSwipeViewPager;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alarms.AlarmItem;
import alarms.AlarmListFragment;
import model.AlertItem;
import notifications.NotificationCenterFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * Public and static so Robolectric can instantiate it as an activity class.
     */
    public static class Host extends FragmentActivity implements AlarmListFragment.Listener {
        /**
         * Calls are logged in the order they arrive; the lists below expect "refresh" first, which
         * the fragment triggers on being shown, before any click.
         */
        final List<String> calls = new ArrayList<>();
        public void openOnMyWay() { calls.add("onMyWay"); }
        public void sendPrimaryAlarm() { calls.add("primary"); }
        public void sendSecondaryAlarm() { calls.add("secondary"); }
        public void sendTertiaryAlarm() { calls.add("tertiary"); }
        public void refreshStatus() { calls.add("refresh"); }
        public void openAlarmUrl(AlarmItem item) { calls.add("page " + item.getUrl()); }
        public void openAlertCompose(AlarmItem item) { calls.add("compose " + item.getAlertCode()); }
        public void callAlarmPhone(AlarmItem item) { calls.add("call " + item.getPhone()); }
    }

    private static Host show(Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow runs the transaction synchronously, so requireView works right after show
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    @Test
    public void alarmButtonsReachTheHomeListener() {
        AlarmListFragment fragment = new AlarmListFragment();
        Host host = show(fragment);
        fragment.requireView().findViewById(R.id.btnPrimaryAlarm).performClick();
        fragment.requireView().findViewById(R.id.btnTertiaryAlarm).performClick();
        fragment.requireView().findViewById(R.id.btnOnMyWay).performClick();
        // Each click maps to one listener method, and the order of clicks is kept in the log after
        // the initial refresh.
        assertEquals(Arrays.asList("refresh", "primary", "tertiary", "onMyWay"), host.calls);
    }

    @Test
    public void alarmItemsHandEachTapOnByItsKind() {
        RenvaTroApplication.getReaderConfig().setAlerts(new ArrayList<>(Arrays.asList(
                new AlertItem("Robbery", "ROB1", "", 0), new AlertItem("Map", "", "http://127.0.0.1/map", 0))));
        RenvaTroApplication.getReaderConfig().setCallPhone("5559001");
        AlarmListFragment fragment = new AlarmListFragment();
        Host host = show(fragment);
        ListView items = fragment.requireView().findViewById(R.id.lvAlarmItems);
        for (int i = 0; i < items.getCount(); i++) {
            // A null view is passed with position and id both i, which is enough to reach the
            // fragment's item listener.
            items.performItemClick(null, i, i);
        }
        assertEquals(Arrays.asList("refresh", "compose ROB1", "page http://127.0.0.1/map", "call 5559001"), host.calls);
    }

    @Test
    public void lockPolicyAnswersTheSwitchStoredOnTheSecurityScreen() {
        SeguridadFragment fragment = new SeguridadFragment();
        Host host = show(fragment);
        // lockPolicy is static and reads the stored setting through the given context: false
        // before the switch is touched, true after one click.
        assertFalse(SeguridadFragment.lockPolicy.isEnabled(host));
        fragment.requireView().findViewById(R.id.swLockPolicy).performClick();
        assertTrue(SeguridadFragment.lockPolicy.isEnabled(host));
    }

    @Test
    public void badgeShowsStoredUnreadUntilTheCenterIsOpened() {
        // With unread stored, the listener is told true when it is registered and false once the
        // center is shown.
        RenvaTroApplication.getInstance().setParameterUnread(true);
        List<Boolean> told = new ArrayList<>();
        NotificationCenterFragment.setBadgeListener(told::add);
        show(new NotificationCenterFragment());
        assertEquals(Arrays.asList(true, false), told);
        // Registering again after the center was opened reports false as the third call, so the
        // opened state was stored and not only sent.
        NotificationCenterFragment.setBadgeListener(told::add);
        assertFalse(told.get(2));
    }

    @Test
    public void menuIconIdsPickTheirTabs() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        HomePagerAdapter adapter = new HomePagerAdapter(host.getSupportFragmentManager(), host);
        // ic_tab_group maps to position 3, whose title is the groups string in upper case;
        // icon_entorno maps to 6.
        assertEquals(3, adapter.getPositionForIcon(R.drawable.ic_tab_group));
        assertEquals(host.getString(R.string.groups).toUpperCase(), adapter.getPageTitle(3));
        assertEquals(6, adapter.getPositionForIcon(R.drawable.icon_entorno));
    }

    @Test
    public void pagerSkipsDisabledTabs() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // A null AttributeSet is passed, since the pager is built in code rather than inflated.
        CustomSwipeViewPager pager = new CustomSwipeViewPager(host, null);
        // Only tabs 0 and 3 are enabled.
        pager.setListTabsEnabled(Arrays.asList(true, false, false, true));
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 4; }
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) { return view == o; }
            @NonNull public Object instantiateItem(@NonNull ViewGroup c, int p) { View v = new View(host); c.addView(v); return v; }
            public void destroyItem(@NonNull ViewGroup c, int p, @NonNull Object o) { c.removeView((View) o); }
        });
        // From 0, asking for 1 lands on 3, past the disabled 1 and 2; from 3, asking for 2 lands
        // on 0.
        pager.setCurrentItem(1);
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(0, pager.getCurrentItem());
    }
}
