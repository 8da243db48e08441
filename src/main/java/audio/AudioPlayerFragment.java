/*
 * Plays a list of audio URLs in order with a single MediaPlayer. togglePlay starts, pauses or
 * resumes it. load releases any old player and prepares the track asynchronously, and its
 * listeners advance to the next track, stop at the end or give up on error. Every change ends in
 * showState, which redraws the button and the "track of total" text.
 */
package audio;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

import java.util.ArrayList;

/** Plays an event's audio files one after another, with a play/pause button and the track number. */
public class AudioPlayerFragment extends Fragment {

    private static final String ARG_URLS = "urls";
    private ArrayList<String> urls;
    private int track;
    private MediaPlayer player;
    private boolean prepared;
    private ImageView playButton;
    private TextView trackText;

    public static AudioPlayerFragment newInstance(ArrayList<String> audioUrls) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_URLS, audioUrls);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio_player, container, false);
        urls = getArguments() != null ? getArguments().getStringArrayList(ARG_URLS) : null;
        // Without arguments the list is empty; togglePlay then does nothing and the text shows 0
        // of 0.
        if (urls == null) urls = new ArrayList<>();
        playButton = root.findViewById(R.id.ivAudioPlay);
        trackText = root.findViewById(R.id.tvAudioTrack);
        playButton.setOnClickListener(v -> togglePlay());
        showState();
        return root;
    }

    private void togglePlay() {
        if (urls.isEmpty()) return;
        if (player == null) {
            // No player exists at first, after the last track ends, or after an error, so the
            // current track is loaded and plays once prepared.
            load(track, true);
        } else if (player.isPlaying()) {
            player.pause();
        } else if (prepared) {
            player.start();
        }
        showState();
    }

    private void load(int index, boolean play) {
        // The previous player is released before a new one is made, so two tracks never play at
        // once.
        release();
        track = index;
        prepared = false;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (play) mp.start();
            showState();
        });
        player.setOnCompletionListener(mp -> {
            // Advances while tracks remain; with 3 URLs, finishing track 2 gives 3 < 3, false, so
            // the player is released and the track resets to 0.
            if (track + 1 < urls.size()) load(track + 1, true); else { release(); track = 0; showState(); }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            release();
            showState();
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener and skip to the next track.
            return true;
        });
        try {
            player.setDataSource(urls.get(index));
            player.prepareAsync();
        } catch (Exception e) {
            // A bad data source leaves no player, so the next tap tries the same track again.
            release();
        }
    }

    private void showState() {
        // The listeners may fire after onDestroyView has cleared the button; the view is then gone
        // and nothing is drawn.
        if (playButton == null) return;
        boolean playing = player != null && player.isPlaying();
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Track numbers are shown starting at 1: index 0 of 3 reads as 1 of 3.
        trackText.setText(getString(R.string.audio_track, urls.isEmpty() ? 0 : track + 1, urls.size()));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onDestroyView() {
        release();
        playButton = null;
        super.onDestroyView();
    }
}
