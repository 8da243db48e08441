package vehicles;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The vehicles tab: its title screen; the first commit names no more of it. */
public class MyVehiclesFragment extends Fragment {

    public MyVehiclesFragment() {
        // The default onCreateView of Fragment inflates this layout id.
        super(R.layout.fragment_my_vehicles);
    }
}
