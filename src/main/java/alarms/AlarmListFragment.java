package alarms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The "my alarms" tab: its alarm buttons hand each press to the hosting activity. */
public class AlarmListFragment extends Fragment {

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

    public AlarmListFragment() {
        super(R.layout.fragment_alarm_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = context instanceof Listener ? (Listener) context : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btnPrimaryAlarm).setOnClickListener(v -> { if (listener != null) listener.sendPrimaryAlarm(); });
        view.findViewById(R.id.btnSecondaryAlarm).setOnClickListener(v -> { if (listener != null) listener.sendSecondaryAlarm(); });
        view.findViewById(R.id.btnTertiaryAlarm).setOnClickListener(v -> { if (listener != null) listener.sendTertiaryAlarm(); });
        view.findViewById(R.id.btnOnMyWay).setOnClickListener(v -> { if (listener != null) listener.openOnMyWay(); });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) listener.refreshStatus();
    }
}
