package cameras;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The cameras tab: its title screen; the first commit names no more of it. */
public class CamerasFragment extends Fragment {

    public CamerasFragment() {
        super(R.layout.fragment_cameras);
    }
}
