package inbox;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The inbox an INBOX_MESSAGE push opens: its title screen; the first commit names no more of it. */
public class InboxFragment extends Fragment {

    /**
     * The layout id goes to the Fragment constructor, which inflates it in onCreateView.
     */
    public InboxFragment() {
        super(R.layout.fragment_inbox);
    }
}
