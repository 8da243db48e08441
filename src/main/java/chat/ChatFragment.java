package chat;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The chat screen a START_CHAT push opens: its title screen; the first commit names no more of it. */
public class ChatFragment extends Fragment {

    /**
     * The public no-argument constructor lets the system recreate the fragment.
     */
    public ChatFragment() {
        super(R.layout.fragment_chat);
    }
}
