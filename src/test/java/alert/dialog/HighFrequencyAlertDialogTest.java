/*
 * Shows the high-frequency alert dialog from a bare FragmentActivity under Robolectric, then
 * checks that its message view holds the high_frequency_alert string and that a click on its OK
 * button closes it.
 */
package alert.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.smartpanics.android.MakroAPP2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HighFrequencyAlertDialogTest {

    @Test
    public void showsTheAlertTextAndOkDismissesIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HighFrequencyAlertDialog.newInstance().show(activity.getSupportFragmentManager(), "alert");
        // show() only queues a fragment transaction; running it at once creates the dialog, so
        // ShadowDialog.getLatestDialog can return it on the next line.
        activity.getSupportFragmentManager().executePendingTransactions();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.high_frequency_alert),
                ((TextView) dialog.findViewById(R.id.dialog_confirm_message)).getText().toString());

        dialog.findViewById(R.id.dialog_confirm_ok).performClick();
        assertFalse(dialog.isShowing());
    }
}
