package commands;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The commands screen of the side menu: its title screen; the first commit names no more of it. */
public class CommandsFragment extends Fragment {

    public CommandsFragment() {
        // The layout id is passed to Fragment's constructor and inflated by its default
        // onCreateView.
        super(R.layout.fragment_commands);
    }
}
