/*
 * Checks the camera group screen, which loads a saved group from shared preferences by its list
 * position. The first test saves one group with a count of 3 and two cameras, opens position 0,
 * and checks the name, the grid's span count and the adapter's item count. It then taps
 * configuration and checks the intent that opens the group manager. The second test opens the
 * screen with no extras and runs it through pause, resume, stop and destroy with no assertion, so
 * it passes only if no step throws.
 */
package com.renvatro.android.smartpanicsNG.features.taccount.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.smartpanicsNG.domain.video.VideoCamera;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideoGroupManagerActivity;
import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import preferences.VideogroupSharedPreferences;

/** A saved camera group shown in its grid, with its settings screen one tap away. */
@RunWith(RobolectricTestRunner.class)
public class VideoGroupActivityTest {

    @Test
    public void savedGroupIsShownInItsLayoutAndOpensItsSettings() {
        // The group holds a name, a count of 3 and a camera list, copied into an ArrayList so it
        // can grow, which the fixed-size Arrays.asList cannot.
        VideogroupSharedPreferences.saveVideoGroups(Collections.singletonList(new VideoGroup("Shop", 3,
                new ArrayList<>(Arrays.asList(new VideoCamera("Door", "rtsp://127.0.0.1/door"), new VideoCamera("Till", "rtsp://127.0.0.1/till"))))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoGroupActivity.class).putExtra("position", 0);
        VideoGroupActivity activity = Robolectric.buildActivity(VideoGroupActivity.class, intent).setup().get();

        assertEquals("Shop", ((TextView) activity.findViewById(R.id.tvGroupName)).getText().toString());
        RecyclerView cameras = activity.findViewById(R.id.rv_video_views);
        // The grid's span count must equal the group's 3, and the item count must equal its two
        // cameras.
        assertEquals(3, ((GridLayoutManager) cameras.getLayoutManager()).getSpanCount());
        assertEquals(2, cameras.getAdapter().getItemCount());

        // Configuration opens the manager for this group, not a new one. The defaults, true and
        // -1, make a missing extra fail the checks.
        activity.findViewById(R.id.btnConfiguration).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoGroupManagerActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.getBooleanExtra("com.smartpanics.android.MakroAPP2.newGroup", true));
        assertEquals(0, opened.getIntExtra("com.smartpanics.android.MakroAPP2.videoGroupPosition", -1));
    }

    @Test
    public void screenOpenedWithoutAGroupCanBeLeftAndClosed() {
        Robolectric.buildActivity(VideoGroupActivity.class).setup().pause().resume().pause().stop().destroy();
    }
}
