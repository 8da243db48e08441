/*
 * Registered as lifecycle callbacks, it keeps the application's app context pointing at the
 * activity in front: set on resume, cleared on pause. Between a pause and the next resume,
 * getAppContext is null.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the resumed activity as the application's context for dialogs (getAppContext), and drops
 * it when that activity pauses.
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        RenvaTroApplication.getInstance().setAppContext(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the stored activity clears it, so a pause from another activity does not wipe a
        // context set by a later resume.
        if (RenvaTroApplication.getInstance().getAppContext() == activity) {
            RenvaTroApplication.getInstance().setAppContext(null);
        }
    }

    /**
     * The remaining callbacks are not needed for this tracking and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
