/*
 * Shows a five-second countdown next to a cancel-code field, and whichever comes first, the timer
 * running out or a correct code, decides the outcome through the single finish method. Only when
 * the timer runs out does the alarm type reach the callback. The done flag lets that decision
 * happen once, so a late timer end or a second click after the first outcome does nothing.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.smartpanics.android.MakroAPP2.R;

/**
 * The countdown before an alarm is sent. When it runs out the callback gets the alarm type; typing
 * the alarm's cancel code before that stops it, nothing is sent and a next alarm may be handled.
 */
public class CodeDialog extends Dialog {
    public static final int COUNTDOWN_SECONDS = 5;

    private final String alarmType;
    private final String cancelCode;
    private final ValueCallback callback;
    private CountDownTimer timer;
    /**
     * Set by the first finish call; every later call returns at once.
     */
    private boolean done;

    public CodeDialog(Context context, String alarmType, String cancelCode, ValueCallback callback) {
        super(context);
        this.alarmType = alarmType;
        this.cancelCode = cancelCode;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_code);
        TextView countdown = findViewById(R.id.tvCountdown);
        EditText codeInput = findViewById(R.id.etCancelCode);
        TextView error = findViewById(R.id.tvCodeError);
        findViewById(R.id.btnCancelAlarm).setOnClickListener(v -> {
            // Leading and trailing spaces of the typed code are ignored; otherwise the match is
            // exact, case included.
            if (codeInput.getText().toString().trim().equals(cancelCode)) {
                RenvaTroApplication.getInstance().setAlarmInProgress(false);
                finish(false);
            } else {
                error.setText(R.string.wrong_code);
                // A wrong code clears the field and leaves the countdown running.
                codeInput.setText("");
            }
        });
        countdown.setText(String.valueOf(COUNTDOWN_SECONDS));
        timer = new CountDownTimer(COUNTDOWN_SECONDS * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 4200 ms left shows 5 and 3001 ms shows 4, and the display counts
                // from 5 down to 1 rather than 4 to 0.
                countdown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                finish(true);
            }
        }.start();
    }

    private void finish(boolean send) {
        if (done) {
            return;
        }
        done = true;
        // Stops the timer so onFinish cannot fire after a cancel; the dialog closes before the
        // callback runs.
        timer.cancel();
        dismiss();
        if (send && callback != null) {
            callback.onResult(alarmType);
        }
    }
}
