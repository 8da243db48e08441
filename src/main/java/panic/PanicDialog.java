/*
 * Shows a titleless dialog with three length buttons (15, 30 or 60 minutes) and a cancel button. A
 * length button reads the destination-tracking checkbox, asks the application to start the
 * on-my-way service with both values in a Bundle, closes the dialog and then reports the minutes
 * to the optional callback.
 */
package panic;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

import dialogs.ValueCallback;

/**
 * Starts an on-my-way trip: the user picks its length and whether the destination is tracked, and
 * the on-my-way service is started with ON_MY_WAY_MINUTES and ON_MY_WAY_TRACKING_DESTINATION.
 */
public class PanicDialog extends Dialog {
    /**
     * May be null; choosing a length then only starts the service.
     */
    private final ValueCallback callback;

    public PanicDialog(Context context, ValueCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_panic);
        findViewById(R.id.btnMinutes15).setOnClickListener(v -> start(15));
        findViewById(R.id.btnMinutes30).setOnClickListener(v -> start(30));
        findViewById(R.id.btnMinutes60).setOnClickListener(v -> start(60));
        findViewById(R.id.btnPanicCancel).setOnClickListener(v -> dismiss());
    }

    private void start(int minutes) {
        Bundle extras = new Bundle();
        extras.putInt("ON_MY_WAY_MINUTES", minutes);
        // The checkbox is read when a length button is tapped, so its state at that moment decides
        // tracking.
        extras.putBoolean("ON_MY_WAY_TRACKING_DESTINATION", ((CheckBox) findViewById(R.id.cbTrackDestination)).isChecked());
        RenvaTroApplication.getInstance().startOnMyWayService(extras);
        dismiss();
        // Runs after dismiss, so the callback sees the dialog already closed.
        if (callback != null) {
            callback.onResult(minutes);
        }
    }
}
