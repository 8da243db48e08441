/*
 * A black frame that stacks a full-size VideoView, a centred spinner and a name label in the
 * top-left corner. startCam fills the label, shows the spinner and starts the stream; the prepared
 * and error callbacks hide the spinner again. stopCam ends playback, and a later startCam can load
 * a stream again.
 */
package com.renvatro.android.smartpanicsNG.domain.video;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

/** Plays one camera's stream with its name on top; a spinner shows until the stream starts. */
public class CameraView extends FrameLayout {

    private final VideoView video;
    private final ProgressBar progress;
    private final TextView label;

    public CameraView(Context context) {
        super(context);
        video = new VideoView(context);
        // Children are added in drawing order, so the spinner and then the label are drawn over
        // the video.
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        label = new TextView(context);
        label.setTextColor(0xFFFFFFFF);
        label.setBackgroundColor(0x88000000);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        setBackgroundColor(0xFF000000);
    }

    public void startCam(VideoCamera camera) {
        label.setText(camera.getName());
        progress.setVisibility(View.VISIBLE);
        // Listeners are set before the URI so the prepared callback that follows setVideoURI is
        // not missed.
        video.setOnPreparedListener(mp -> progress.setVisibility(View.GONE));
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; only the spinner is hidden, and the frame stays black.
        video.setOnErrorListener((mp, what, extra) -> {
            progress.setVisibility(View.GONE);
            return true;
        });
        video.setVideoURI(Uri.parse(camera.getUrl()));
        video.start();
    }

    public void stopCam() {
        video.stopPlayback();
    }
}
