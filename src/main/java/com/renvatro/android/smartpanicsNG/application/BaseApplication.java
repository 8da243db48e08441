package com.renvatro.android.smartpanicsNG.application;

import android.app.Application;

/**
 * Superclass of the application: the plain Android Application it builds on.
 */
public abstract class BaseApplication extends Application {
}
