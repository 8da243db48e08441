/*
 * Offers two photo sources and, after closing itself, reports the tapped one to the callback as an
 * Integer.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.smartpanics.android.MakroAPP2.R;

/** The profile photo options: the callback gets 0 for the gallery, 1 for the camera. */
public class MenuDialog extends Dialog {
    private final ValueCallback callback;

    public MenuDialog(Context context, ValueCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_menu);
        findViewById(R.id.btnGallery).setOnClickListener(v -> choose(0));
        findViewById(R.id.btnCamera).setOnClickListener(v -> choose(1));
    }

    private void choose(int option) {
        // Dismisses before the callback runs; the callback is called without a null check, so one
        // must be given.
        dismiss();
        callback.onResult(option);
    }
}
