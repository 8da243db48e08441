package com.renvatro.android.smartpanicsNG.features.alarmiamhere;

import androidx.fragment.app.Fragment;

import com.smartpanics.android.MakroAPP2.R;

/** The I-am-here events an EVENT_IM_HERE push opens: its title screen; the first commit names no more of it. */
public class EventosEstoyAquiFragment extends Fragment {

    /**
     * The Fragment(int) constructor inflates this layout without an onCreateView override.
     */
    public EventosEstoyAquiFragment() {
        super(R.layout.fragment_eventos_estoy_aqui);
    }
}
