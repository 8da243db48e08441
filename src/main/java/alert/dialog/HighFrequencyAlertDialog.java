/*
 * Shows the high-frequency alert message as a one-button dialog owned by a DialogFragment, so the
 * fragment manager decides when the ConfirmDialog is built and shown.
 */
package alert.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.smartpanics.android.MakroAPP2.R;

import dialogs.ConfirmDialog;

public class HighFrequencyAlertDialog extends DialogFragment {

    /**
     * The framework recreates fragments through this public no-argument constructor, for example
     * after a configuration change.
     */
    public HighFrequencyAlertDialog() {}

    public static HighFrequencyAlertDialog newInstance() {
        return new HighFrequencyAlertDialog();
    }

    private static void onConfirm(Object o) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached, so this works only between
        // onAttach and detachment.
        return new ConfirmDialog(
                requireContext(),
                null,
                getString(R.string.high_frequency_alert),
                false,
                getString(R.string.ok_android),
                o -> onConfirm(o)
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
