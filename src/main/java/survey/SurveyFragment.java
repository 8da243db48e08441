package survey;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The survey a SURVEY push opens: its title screen; the first commit names no more of it. */
public class SurveyFragment extends Fragment {

    /**
     * The Fragment base class inflates this layout id as the fragment's view.
     */
    public SurveyFragment() {
        super(R.layout.fragment_survey);
    }
}
