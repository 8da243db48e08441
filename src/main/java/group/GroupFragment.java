package group;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The group tab: its title screen. HomeActivity pops its child fragment manager on Back. */
public class GroupFragment extends Fragment {

    public GroupFragment() {
        // Passing the layout id makes Fragment inflate it, so no onCreateView is needed.
        super(R.layout.fragment_group);
    }
}
