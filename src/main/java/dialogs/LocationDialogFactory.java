package dialogs;

import android.app.Dialog;
import android.content.Context;

import com.smartpanics.android.MakroAPP2.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Builds the dialog that explains the location permission; the answer is true when accepted. */
public class LocationDialogFactory {
    public static final LocationDialogFactory factory = new LocationDialogFactory();

    public Dialog create(Context context, Function1<Boolean, Unit> onResult) {
        // There is no title. The cast holds because ConfirmDialog only passes TRUE or FALSE.
        // Closing with Back gives no answer.
        return new ConfirmDialog(context, null, context.getString(R.string.permissions_location), true,
                context.getString(R.string.accept), value -> onResult.invoke((Boolean) value));
    }
}
