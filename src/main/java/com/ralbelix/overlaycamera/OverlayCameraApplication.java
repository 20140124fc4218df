/*
 * Ties the CameraPrefs store to the application lifecycle, initialising it before any activity
 * runs and clearing it on termination.
 */
package com.ralbelix.overlaycamera;

import android.app.Application;

public final class OverlayCameraApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CameraPrefs.Companion.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        CameraPrefs.Companion.clearInstance();
    }
}
