/*
 * Tracks whether a lifecycle owner is started, and asks the application for background location
 * each time the owner starts. Only onStart and onStop change state; the other callbacks just defer
 * to the interface defaults.
 */
package com.renvatro.android.smartpanicsNG.utils;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

public final class ForegroundBackgroundListener implements DefaultLifecycleObserver {
    /**
     * Starts true, so isInForeground reports foreground before the first onStart or onStop
     * arrives.
     */
    private boolean isForeground = true;

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        isForeground = true;
        // The request runs on every start, not just the first one.
        notifyAppForeground();

    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        isForeground = false;
    }

    private void notifyAppForeground() {
        RenvaTroApplication.requestBackgroundLocation();
    }

    public final boolean isInForeground() {
        return isForeground;
    }
}
