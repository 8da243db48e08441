/*
 * Wires the fixed alarm buttons and a list of account alarm items to a Listener that the hosting
 * activity implements. On each resume, accountItems rebuilds the items from the reader
 * configuration: one per alert, then a call-centre item if a phone is set. The ListView adapter is
 * then replaced with their names, in the same order. A tap looks up the item by row position in
 * that same list, and onItemTapped routes it to the phone, compose or page callback.
 */
package alarms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.smartpanicsNG.application.ReaderConfig;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

import java.util.ArrayList;
import java.util.List;

import common.AlertIconsTask;
import model.AlertItem;

/**
 * The "my alarms" tab: its alarm buttons and the account's alarm items hand each press to the hosting activity.
 * The items come from what the login downloads and the app keeps: the reader configuration's alert buttons
 * (ReaderConfig.getAlerts(), an alert code or a page each) and the alarm centre's phone (ReaderConfig.getCallPhone()).
 */
public class AlarmListFragment extends Fragment {

    /**
     * The host activity carries out every action; this fragment only reports which button or item
     * was pressed.
     */
    public interface Listener {
        void openOnMyWay();
        void sendPrimaryAlarm();
        void sendSecondaryAlarm();
        void sendTertiaryAlarm();
        void refreshStatus();
        void openAlarmUrl(AlarmItem item);
        void openAlertCompose(AlarmItem item);
        void callAlarmPhone(AlarmItem item);
    }

    private Listener listener;
    private List<AlarmItem> items = new ArrayList<>();

    public AlarmListFragment() {
        super(R.layout.fragment_alarm_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement Listener, this stays null and every press and resume
        // refresh is silently ignored.
        listener = context instanceof Listener ? (Listener) context : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnPrimaryAlarm).setOnClickListener(v -> { if (listener != null) listener.sendPrimaryAlarm(); });
        view.findViewById(R.id.btnSecondaryAlarm).setOnClickListener(v -> { if (listener != null) listener.sendSecondaryAlarm(); });
        view.findViewById(R.id.btnTertiaryAlarm).setOnClickListener(v -> { if (listener != null) listener.sendTertiaryAlarm(); });
        view.findViewById(R.id.btnOnMyWay).setOnClickListener(v -> { if (listener != null) listener.openOnMyWay(); });
        ((ListView) view.findViewById(R.id.lvAlarmItems)).setOnItemClickListener((list, row, position, id) ->
                onItemTapped(items.get(position)));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) listener.refreshStatus();
        // Rebuilding on every resume picks up configuration changes. The names list below is built
        // in the same order, so row position n in the click handler is items.get(n).
        items = accountItems();
        List<String> names = new ArrayList<>();
        for (AlarmItem item : items) {
            names.add(item.getName());
        }
        ((ListView) requireView().findViewById(R.id.lvAlarmItems))
                .setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }

    private List<AlarmItem> accountItems() {
        List<AlarmItem> found = new ArrayList<>();
        ReaderConfig config = RenvaTroApplication.getReaderConfig();
        if (config.getAlerts() != null) {
            for (AlertItem alert : config.getAlerts()) {
                String code = alert.getAlertCode();
                // The icon file is keyed by the alert code when there is one, otherwise by the
                // alert's name.
                String icon = AlertIconsTask.iconFile(requireContext(), code != null && !code.isEmpty() ? code : alert.getName())
                        .getAbsolutePath();
                // Alert items never carry a phone, so a tap on them goes to compose or to the
                // page.
                found.add(new AlarmItem(alert.getName(), icon, code, alert.getUrl(), null, 0, 0));
            }
        }
        if (config.getCallPhone() != null && !config.getCallPhone().isEmpty()) {
            // Appended after all alerts, this item carries only a phone, so a tap on it always
            // reaches callAlarmPhone.
            found.add(new AlarmItem(getString(R.string.alarm_call_centre), null, null, null, config.getCallPhone(), 0, 0));
        }
        return found;
    }

    /** A phone is called, an alert code opens the compose screen, anything else opens its page. */
    private void onItemTapped(AlarmItem item) {
        if (listener == null) {
            return;
        }
        // The phone is checked first, so an item with a phone is called even if it also had a code
        // or URL.
        if (item.getPhone() != null) {
            listener.callAlarmPhone(item);
        } else if (item.getAlertCode() != null && !item.getAlertCode().isEmpty()) {
            listener.openAlertCompose(item);
        } else {
            listener.openAlarmUrl(item);
        }
    }
}
