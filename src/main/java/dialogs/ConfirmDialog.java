/*
 * Builds a message dialog with one or two buttons from the values given to its constructor,
 * applying them to the layout only in onCreate. Either button ends in finish, which closes the
 * dialog and then passes TRUE or FALSE to the optional callback.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.smartpanics.android.MakroAPP2.R;

/**
 * A message with a confirm button and, when {@code twoButtons} is set, a cancel button. The
 * callback gets {@link Boolean#TRUE} on confirm and {@link Boolean#FALSE} on cancel.
 */
public class ConfirmDialog extends Dialog {

    private final String title;
    private final String message;
    private final boolean twoButtons;
    private final String confirmText;
    private final ValueCallback callback;

    public ConfirmDialog(Context context, String title, String message, boolean twoButtons,
                         String confirmText, ValueCallback callback) {
        super(context);
        this.title = title;
        this.message = message;
        this.twoButtons = twoButtons;
        this.confirmText = confirmText;
        this.callback = callback;
    }

    /**
     * Returns the dialog unshown, so the caller still has to call show().
     */
    public static Dialog create(Context context, String title, String message, boolean twoButtons,
                                String confirmText, ValueCallback callback) {
        return new ConfirmDialog(context, title, message, twoButtons, confirmText, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        TextView tvTitle = findViewById(R.id.dialog_confirm_title);
        tvTitle.setText(title);
        // A null title hides the title row instead of leaving it empty.
        tvTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.dialog_confirm_message)).setText(message);
        Button btnConfirm = findViewById(R.id.dialog_confirm_ok);
        // A null confirmText keeps the label set in the layout.
        if (confirmText != null) {
            btnConfirm.setText(confirmText);
        }
        btnConfirm.setOnClickListener(v -> finish(Boolean.TRUE));
        Button btnCancel = findViewById(R.id.dialog_confirm_cancel);
        // The cancel listener is set even when the button is hidden; with twoButtons false it
        // cannot be pressed, so only TRUE can arrive.
        btnCancel.setVisibility(twoButtons ? View.VISIBLE : View.GONE);
        btnCancel.setOnClickListener(v -> finish(Boolean.FALSE));
    }

    private void finish(Boolean result) {
        // Closes first, then reports; a null callback just closes. Closing the dialog any other
        // way, such as with Back, reports nothing.
        dismiss();
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
