package main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragment;
import com.smartpanics.android.MakroAPP2.R;

import java.util.ArrayList;
import java.util.List;

import accounts.AccountsFragment;
import alarms.AlarmListFragment;
import alerts.AlertsFragment;
import cameras.CamerasFragment;
import group.GroupFragment;
import model.FunctionItem;
import vehicles.MyVehiclesFragment;

/**
 * The home pager's function tabs, in a fixed order. A tab whose main function the customization does not list is
 * disabled and has an empty title (HomeActivity hides it); with no main functions configured every tab shows.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    /**
     * TITLES, KEYS and ICONS are parallel by position and must follow the order of the getItem
     * switch.
     */
    private static final int[] TITLES = {R.string.my_alarms, R.string.utilities, R.string.my_vehicles,
            R.string.groups, R.string.accounts, R.string.videos_android, R.string.my_Environment};
    // The utilities tab has no main-function key: it always shows.
    private static final String[] KEYS = {"FuncMisAlarmas", null, "FuncMisMoviles", "FuncMiGrupo",
            "FuncMisCuentas", "FuncMisCamaras", "FuncMiEntorno"};
    private static final int[] ICONS = {R.drawable.ic_tab_alarms, R.drawable.ic_tab_alerts, R.drawable.ic_tab_vehicles,
            R.drawable.ic_tab_group, R.drawable.ic_tab_accounts, R.drawable.ic_tab_cameras, R.drawable.icon_entorno};

    private final FragmentManager fm;
    private final Context context;
    private final List<Boolean> enabledTabs = new ArrayList<>();
    private final String[] names = new String[TITLES.length];

    public HomePagerAdapter(FragmentManager fm, Context context) {
        // Only the visible tab's fragment is resumed; the others stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fm = fm;
        this.context = context;
        List<FunctionItem> functions = null;
        // A null anywhere in this chain counts as no customization.
        try {
            functions = RenvaTroApplication.getReaderConfig().getMainConfig().getMainFunctions();
        } catch (NullPointerException e) {
            // No customization yet: every tab shows.
        }
        for (int i = 0; i < KEYS.length; i++) {
            // indexOf works because FunctionItem is equal by key, so a bare key finds the
            // configured item along with its name.
            int index = KEYS[i] == null || functions == null ? -1 : functions.indexOf(new FunctionItem(KEYS[i]));
            // Example: a list holding only FuncMisAlarmas enables tabs 0 and 1. An empty list
            // enables only utilities. A null list enables all seven.
            enabledTabs.add(KEYS[i] == null || functions == null || index >= 0);
            // Stays null for disabled tabs and for utilities, so getTabText falls back to the
            // title string.
            names[i] = index >= 0 ? functions.get(index).getName() : null;
        }
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return new AlarmListFragment();
            case 1: return new AlertsFragment();
            case 2: return new MyVehiclesFragment();
            case 3: return new GroupFragment();
            case 4: return new AccountsFragment();
            case 5: return new CamerasFragment();
            // default covers position 6, the environment tab.
            default: return new EnvironmentFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    /** The upper-cased title string HomeActivity matches on; empty for a tab that is not configured. */
    @Override
    public CharSequence getPageTitle(int position) {
        // toUpperCase uses the default locale, so the matched title follows the device language.
        return isTabEnabled(position) ? context.getString(TITLES[position]).toUpperCase() : "";
    }

    /** The text shown on the tab: the configured function name, else the title string. */
    public CharSequence getTabText(int position) {
        String name = names[position];
        return name != null && name.length() > 0 ? name : context.getString(TITLES[position]);
    }

    public boolean isTabEnabled(int position) {
        return enabledTabs.get(position);
    }

    public List<Boolean> getEnabledTabs() {
        return enabledTabs;
    }

    /** The position of the tab with this icon, or 0 when no tab has it. */
    public int getPositionForIcon(int iconRes) {
        for (int i = 0; i < ICONS.length; i++) {
            if (ICONS[i] == iconRes) return i;
        }
        // 0 is also the first tab's position, so an unknown icon selects the alarms tab.
        return 0;
    }

    /** The fragment already created for that page, or null; FragmentPagerAdapter tags it by pager id and item id. */
    public Fragment getFragment(ViewPager pager, int position) {
        // getItemId defaults to the position. Example: pager id 7 and page 3 give
        // "android:switcher:7:3".
        return fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + getItemId(position));
    }
}
