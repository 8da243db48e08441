/*
 * Shows the status of a running on-my-way trip together with three actions. Owners push updates
 * through setTime, setTracking and onImageReceived, and each of these first calls create() so the
 * views exist even if the dialog has not been shown yet. Taking a picture goes to the owning
 * HomeActivity, the map button reports to the callback, and stopping ends the service through the
 * application before the dialog closes.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.smartpanics.android.MakroAPP2.R;

import java.io.File;

/**
 * The running on-my-way trip: time left, destination tracking, the last picture sent. Its buttons
 * take a picture, open the map (the callback) and stop the trip.
 */
public class CommandDialog extends Dialog {
    /**
     * Kept as given so the picture button can reach HomeActivity.takePicture; with any other kind
     * of context that button does nothing.
     */
    private final Context owner;
    private final ValueCallback callback;
    private TextView timeView;
    private TextView trackingView;
    private ImageView imageView;

    public CommandDialog(Context context, ValueCallback callback) {
        super(context);
        this.owner = context;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_command);
        timeView = findViewById(R.id.tvOnMyWayTime);
        trackingView = findViewById(R.id.tvOnMyWayTracking);
        imageView = findViewById(R.id.ivOnMyWayImage);
        findViewById(R.id.btnTakePicture).setOnClickListener(v -> {
            if (owner instanceof HomeActivity) {
                ((HomeActivity) owner).takePicture();
            }
        });
        // The map button sends no value; the callback is only told that it was pressed.
        findViewById(R.id.btnShowMap).setOnClickListener(v -> callback.onResult(null));
        findViewById(R.id.btnStopOnMyWay).setOnClickListener(v -> {
            RenvaTroApplication.getInstance().stopOnMyWayService();
            dismiss();
        });
    }

    public void setTime(String time) {
        // Dialog.create() builds the views on first use and does not rerun onCreate afterwards, so
        // updates may arrive before or after show().
        create();
        timeView.setText(time);
    }

    public void setTracking(boolean tracking) {
        create();
        trackingView.setText(tracking ? R.string.on_my_way_tracking_on : R.string.on_my_way_tracking_off);
    }

    /** Shows the picture the on-my-way service reports as sent (extra PHOTO_PATH). */
    public void onImageReceived(Intent intent) {
        create();
        String path = intent.getStringExtra("PHOTO_PATH");
        // Nothing changes unless the extra is present and the file exists, so a missing or deleted
        // picture leaves any earlier one on screen.
        if (path != null && new File(path).exists()) {
            imageView.setImageURI(Uri.fromFile(new File(path)));
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
