/*
 * Shows the cameras of one saved video group, chosen by the "position" intent extra, in a
 * RecyclerView whose layout follows the group's view type. onCreate reads the position, loads the
 * group from VideogroupSharedPreferences, then builds the views and the adapter. The config button
 * opens VideoGroupManagerActivity for the same position. onPause stops the adapter's videos and
 * sets paused, so the next onResume reloads the group and rebuilds the adapter with any changes
 * made meanwhile. onDestroy stops each CameraView held in videoViews.
 */
package com.renvatro.android.smartpanicsNG.features.taccount.cameras;

import adapters.VideoGroupAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.domain.video.CameraView;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideoGroupManagerActivity;

import java.util.ArrayList;
import java.util.Iterator;

import preferences.VideogroupSharedPreferences;

/**
 * Esta clase se encarga de presentar los videos de las cámaras de un grupo guardado.
 * <p>
 * Según el tipo de vista del grupo los videos se muestran en una lista vertical o en
 * una grilla de 2 o 3 columnas.
 *
 * @see BaseActivity
 */
public final class VideoGroupActivity extends BaseActivity {

    private TextView groupNameView;
    private VideoGroupAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView btnClose;
    private Button btnConfig;
    private int viewType;
    /**
     * Set in onPause and cleared at the end of onResume, so the reload in onResume runs only after
     * a pause and not on the first resume after onCreate.
     */
    private boolean paused;
    /**
     * -1 means no group was given; onCreate then returns before setting any content view.
     */
    private int position = -1;
    private VideoGroup videoGroup;
    private ArrayList<CameraView> videoViews = new ArrayList<>();

    public static final Companion companion = new Companion();

    private static final int[] VIDEO_SURFACE_FRAMES = {R.id.video_surface_frame1, R.id.video_surface_frame2,
            R.id.video_surface_frame3, R.id.video_surface_frame4, R.id.video_surface_frame5,
            R.id.video_surface_frame6, R.id.video_surface_frame7, R.id.video_surface_frame8,
            R.id.video_surface_frame9};
    private static final int[] SURFACE_STUBS = {R.id.surface_stub1, R.id.surface_stub2, R.id.surface_stub3,
            R.id.surface_stub4, R.id.surface_stub5, R.id.surface_stub6, R.id.surface_stub7, R.id.surface_stub8,
            R.id.surface_stub9};
    private static final int[] VIDEO_LABELS = {R.id.tvVid1, R.id.tvVid2, R.id.tvVid3, R.id.tvVid4, R.id.tvVid5,
            R.id.tvVid6, R.id.tvVid7, R.id.tvVid8, R.id.tvVid9};
    private static final int[] PROGRESS_BARS = {R.id.progress1, R.id.progress2, R.id.progress3, R.id.progress4,
            R.id.progress5, R.id.progress6, R.id.progress7, R.id.progress8, R.id.progress9};
    private static final int[] RETRY_BUTTONS = {R.id.btn_retry_1, R.id.btn_retry_2, R.id.btn_retry_3,
            R.id.btn_retry_4, R.id.btn_retry_5, R.id.btn_retry_6, R.id.btn_retry_7, R.id.btn_retry_8,
            R.id.btn_retry_9};
    private static final int[] VIDEO_CONTAINERS = {R.id.llView1, R.id.llView2, R.id.llView3, R.id.llView4,
            R.id.llView5, R.id.llView6, R.id.llView7, R.id.llView8, R.id.llView9};

    /**
     * Maps viewType 1 to a vertical list and 2 or 3 to a grid with that many columns, e.g. 3 gives
     * a three-column grid; any other value sets no layout manager here.
     */
    private final void updateLayoutManager() {
        switch (viewType) {
            case 1:
                recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
                return;
            case 2:
                recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                return;
            case 3:
                recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        }
    }

    private static final void onCloseClick(VideoGroupActivity activity, View it) {
        activity.onBackPressed();
    }

    private static final void onConfigClick(VideoGroupActivity activity, View it) {
        activity.openGroupManager();
    }

    /**
     * position must index an existing entry in the saved groups, so this runs only after onCreate
     * has ruled out -1.
     */
    private final void loadVideoGroup() {
        // The position indexes the list of saved video groups.
        videoGroup = VideogroupSharedPreferences.getVideoGroups().get(position);
    }

    private final void openGroupManager() {
        Intent intent = new Intent(this, VideoGroupManagerActivity.class);
        // Opens the manager in edit mode, not creation mode, on this same position, so its edits
        // reach the group that onResume reloads.
        intent.putExtra("com.smartpanics.android.MakroAPP2.newGroup", false);
        intent.putExtra("com.smartpanics.android.MakroAPP2.videoGroupPosition", position);
        startActivity(intent);
    }

    protected void initViews() {
        setContentView(R.layout.video_group_activity);
        btnClose = findViewById(R.id.btnCloseView);
        btnConfig = findViewById(R.id.btnConfiguration);
        recyclerView = findViewById(R.id.rv_video_views);
        groupNameView = findViewById(R.id.tvGroupName);
        // videoGroup must already be loaded here, which is why onCreate calls loadVideoGroup
        // before initViews.
        groupNameView.setText(videoGroup.getGroupName());
        btnClose.setOnClickListener(it -> VideoGroupActivity.onCloseClick(VideoGroupActivity.this, it));
        btnConfig.setOnClickListener(it -> VideoGroupActivity.onConfigClick(VideoGroupActivity.this, it));
        // Replaces the list made at the field declaration with a new empty one.
        videoViews = new ArrayList<>();
        viewType = videoGroup.getViewType();
        updateLayoutManager();
        // The adapter gets the group's camera list and the same view type that picked the layout
        // manager, so cell layout and grid shape stay in step.
        adapter = new VideoGroupAdapter(this, videoGroup.getGroup(), videoGroup.getViewType());
        recyclerView.setAdapter(adapter);
    }

    public void onBackPressed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The -1 default is never used, because the extra is read only when it exists; without it,
        // position keeps its initial -1.
        if (getIntent().hasExtra("position")) {
            position = getIntent().getIntExtra("position", -1);
        }
        // With no position, recyclerView stays null, so onPause and onResume skip their adapter
        // work through the null checks there.
        if (position == -1) {
            return;
        }
        loadVideoGroup();
        initViews();
        onViewsCreated();
    }

    protected void onDestroy() {
        super.onDestroy();
        Iterator<CameraView> it = videoViews.iterator();
        while (it.hasNext()) {
            it.next().stopCam();
        }
    }

    protected void onPause() {
        super.onPause();
        // The cast holds because only VideoGroupAdapter instances are ever set on this
        // RecyclerView.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((VideoGroupAdapter) recyclerView.getAdapter()).stopVideos();
        }
        paused = true;
    }

    protected void onResume() {
        super.onResume();
        if (paused) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                // El grupo pudo haberse modificado en la pantalla de configuración
                loadVideoGroup();
                groupNameView.setText(videoGroup.getGroupName());
                viewType = videoGroup.getViewType();
                updateLayoutManager();
                // A fresh adapter is built because both the camera list and the view type may have
                // changed; the old adapter's videos were already stopped in onPause.
                adapter = new VideoGroupAdapter(this, videoGroup.getGroup(), videoGroup.getViewType());
                recyclerView.setAdapter(adapter);
            }
        }
        paused = false;
    }

    /**
     * Has only a private constructor and no members; its single instance is the public companion
     * field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
