/*
 * onCreate reads the stored groups from VideogroupSharedPreferences and, when position points at
 * one of them, fills the form. save parses the form back into a VideoGroup and writes the whole
 * list again. position is the only state the two share: -1 means the group is appended, any other
 * value means it replaces the group at that index.
 */
package com.renvatro.android.smartpanicsNG.features.videorecord;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renvatro.android.smartpanicsNG.domain.video.VideoCamera;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.smartpanics.android.MakroAPP2.R;

import java.util.ArrayList;
import java.util.List;

import base.BaseToolbarActivity;
import preferences.VideogroupSharedPreferences;

/**
 * Creates a video group (extra newGroup true) or edits the one at extra videoGroupPosition: its
 * name, its view type, and its cameras, one "name | address" per line.
 */
public class VideoGroupManagerActivity extends BaseToolbarActivity {

    public static final String EXTRA_NEW_GROUP = "com.smartpanics.android.MakroAPP2.newGroup";
    public static final String EXTRA_POSITION = "com.smartpanics.android.MakroAPP2.videoGroupPosition";

    private EditText nameField, camerasField;
    private RadioGroup viewTypeGroup;
    private int position = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_group_manager_activity);
        setupToolbar();
        nameField = findViewById(R.id.etGroupName);
        camerasField = findViewById(R.id.etGroupCameras);
        viewTypeGroup = findViewById(R.id.rgViewType);
        List<VideoGroup> groups = VideogroupSharedPreferences.getVideoGroups();
        // EXTRA_NEW_GROUP defaults to true, so an intent without it creates a new group and
        // EXTRA_POSITION is ignored.
        if (!getIntent().getBooleanExtra(EXTRA_NEW_GROUP, true)) {
            position = getIntent().getIntExtra(EXTRA_POSITION, -1);
        }
        // An out-of-range index, such as 5 in a list of 3, falls to the else branch and is reset
        // to -1, so save appends instead of writing past the list.
        if (position >= 0 && position < groups.size()) {
            VideoGroup group = groups.get(position);
            nameField.setText(group.getGroupName());
            // View types 3 and 2 select the grid buttons; any other value shows as list.
            viewTypeGroup.check(group.getViewType() == 3 ? R.id.rbGrid3 : group.getViewType() == 2 ? R.id.rbGrid2 : R.id.rbList);
            StringBuilder lines = new StringBuilder();
            for (VideoCamera camera : group.getGroup()) {
                lines.append(camera.getName()).append(" | ").append(camera.getUrl()).append('\n');
            }
            camerasField.setText(lines.toString().trim());
        } else {
            position = -1;
            viewTypeGroup.check(R.id.rbList);
        }
        findViewById(R.id.btnSaveGroup).setOnClickListener(v -> save());
    }

    private void save() {
        String name = nameField.getText().toString().trim();
        ArrayList<VideoCamera> cameras = new ArrayList<>();
        for (String line : camerasField.getText().toString().split("\n")) {
            // Limit 2 keeps any further '|' in the address: "Door | host|x" gives name "Door" and
            // address "host|x". Lines without a '|', or with an empty address, are dropped without
            // notice.
            String[] parts = line.split("\\|", 2);
            if (parts.length == 2 && !parts[1].trim().isEmpty()) {
                cameras.add(new VideoCamera(parts[0].trim(), parts[1].trim()));
            }
        }
        if (name.isEmpty() || cameras.isEmpty()) {
            Toast.makeText(this, R.string.video_group_incomplete, Toast.LENGTH_LONG).show();
            return;
        }
        int checked = viewTypeGroup.getCheckedRadioButtonId();
        VideoGroup group = new VideoGroup(name, checked == R.id.rbGrid3 ? 3 : checked == R.id.rbGrid2 ? 2 : 1, cameras);
        List<VideoGroup> groups = VideogroupSharedPreferences.getVideoGroups();
        // The list is read again here rather than kept from onCreate, then written back whole.
        if (position >= 0) groups.set(position, group); else groups.add(group);
        VideogroupSharedPreferences.saveVideoGroups(groups);
        finish();
    }
}
