package cameras;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.features.taccount.cameras.VideoGroupActivity;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideoGroupManagerActivity;
import com.smartpanics.android.MakroAPP2.R;

import java.util.ArrayList;
import java.util.List;

import preferences.VideogroupSharedPreferences;

/** The videos tab: the saved camera groups, each opening its group's videos, and an entry that creates a new group. */
public class CamerasFragment extends Fragment {

    public CamerasFragment() {
        super(R.layout.fragment_cameras);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ListView) view.findViewById(R.id.lvVideoGroups)).setOnItemClickListener((list, row, position, id) ->
                startActivity(new Intent(requireContext(), VideoGroupActivity.class).putExtra("position", position)));
        // The flag opens the manager to create a group instead of editing one.
        view.findViewById(R.id.btnNewVideoGroup).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), VideoGroupManagerActivity.class).putExtra(VideoGroupManagerActivity.EXTRA_NEW_GROUP, true)));
    }

    /** The groups are listed again each time the tab comes back, a group added or edited meanwhile included. */
    @Override
    public void onResume() {
        super.onResume();
        List<String> names = new ArrayList<>();
        // Names keep the stored order, so a row position doubles as the group index sent as
        // "position".
        for (VideoGroup group : VideogroupSharedPreferences.getVideoGroups()) {
            names.add(group.getGroupName());
        }
        ((ListView) requireView().findViewById(R.id.lvVideoGroups))
                .setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
    }
}
