package common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * Counts shakes from the accelerometer and reports the count to its listener. A shake is an
 * acceleration above SHAKE_G times gravity; shakes closer than 500 ms count once, and a pause of
 * more than 3 s starts the count again. Once the count reaches RenvaTroApplication.alarmThreshold
 * it is reported and starts again from 0.
 */
public class EventBus implements SensorEventListener {
    public static final float SHAKE_G = 2.7f;
    private static final long MIN_GAP_MS = 500;
    private static final long RESET_MS = 3000;

    public interface CountListener {
        void onCount(int count);
    }

    private CountListener listener;
    private int count;
    private long lastShake;

    /** Sets the listener and starts listening to the accelerometer the application looked up. */
    public void setListener(CountListener listener) {
        this.listener = listener;
        // Without an accelerometer the listener is stored but never called.
        if (RenvaTroApplication.sensorManager != null && RenvaTroApplication.sensor != null) {
            RenvaTroApplication.sensorManager.registerListener(this, RenvaTroApplication.sensor,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        onAcceleration(event.values[0], event.values[1], event.values[2], System.currentTimeMillis());
    }

    public void onAcceleration(float x, float y, float z, long now) {
        // Acceleration in g; a device at rest reads about 1. For example, 30 m/s² is about 3.06 g
        // and counts, being at least 2.7.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        // lastShake starts at 0, so the first strong shake always counts. Ignored readings leave
        // lastShake unchanged.
        if (g < SHAKE_G || now - lastShake < MIN_GAP_MS) return;
        // For example, shakes at 0 s, 1 s and then 4.5 s: the third starts a new count of 1.
        if (now - lastShake > RESET_MS) count = 0;
        lastShake = now;
        count++;
        // The count is kept before the reset, so the listener sees the threshold. With a threshold
        // of 3 it hears 1, 2, 3, then 1.
        int reached = count;
        // A threshold of 1 or less reports 1 on every shake.
        if (count >= RenvaTroApplication.alarmThreshold) count = 0;
        if (listener != null) listener.onCount(reached);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
