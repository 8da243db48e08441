package accounts;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The accounts tab: its title screen; the first commit names no more of it. */
public class AccountsFragment extends Fragment {

    /**
     * The public no-argument constructor lets the system recreate the fragment; Fragment itself
     * inflates the layout given here.
     */
    public AccountsFragment() {
        super(R.layout.fragment_accounts);
    }
}
