package com.renvatro.android.smartpanicsNG.utils;

import androidx.lifecycle.d_2;
import androidx.lifecycle.e_2;
import androidx.lifecycle.q_2;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * Keeps a flag for whether the observed owner is started. It starts as true, so it reads
 * foreground before the first onStart or onStop.
 */
public final class ForegroundBackgroundListener implements e_2 {
    private boolean isForeground = true;

    @Override
    public void b(q_2 owner) {
        d_2.a(this, owner);
    }

    @Override
    public void onDestroy(q_2 owner) {
        d_2.b(this, owner);
    }

    @Override
    public void onPause(q_2 owner) {
        d_2.c(this, owner);
    }

    @Override
    public void onResume(q_2 owner) {
        d_2.d(this, owner);
    }

    @Override
    public void onStart(q_2 owner) {
        d_2.e(this, owner);
        // Background location is requested again on every return to the started state, not only
        // the first.
        isForeground = true;
        notifyAppForeground();

    }

    @Override
    public void onStop(q_2 owner) {
        d_2.f(this, owner);
        isForeground = false;
    }

    private void notifyAppForeground() {
        RenvaTroApplication.requestBackgroundLocation();
    }

    public final boolean isForeground() {
        return isForeground;
    }
}
