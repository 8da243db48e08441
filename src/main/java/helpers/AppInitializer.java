package helpers;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * First step of the application's start: sets up Firebase (crash reports and push) from the app's
 * resources. Without a Firebase configuration it leaves Firebase off.
 */
public class AppInitializer {
    private final Context context;

    public AppInitializer(Context context) {
        this.context = context;
    }

    public void initialize() {
        // This must run before any other Firebase use, which is why it is the first step of the
        // start.
        FirebaseApp.initializeApp(context);
    }
}
