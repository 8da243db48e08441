package com.renvatro.android.smartpanicsNG.features.requestservice;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The technical-service screen of the side menu: its title screen; the first commit names no more of it. */
public class RequestServiceFragment extends Fragment {

    /**
     * Inflates fragment_request_service through the Fragment layout constructor and adds no
     * behaviour.
     */
    public RequestServiceFragment() {
        super(R.layout.fragment_request_service);
    }
}
