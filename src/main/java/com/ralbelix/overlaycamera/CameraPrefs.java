/*
 * Keeps the camera width, height and facing in a private preferences file, all through one static
 * instance that Companion's methods share. Companion.init must run first, because each getter and
 * setter throws through Intrinsics.throwNpe while that instance is null. clearInstance drops the
 * instance, so init is needed again before further use. Facing is stored as an int, where 0 means
 * front.
 */
package com.ralbelix.overlaycamera;

import android.content.Context;
import android.content.SharedPreferences;

import com.otaliastudios.cameraview.Facing;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stores the last used camera size and facing in shared preferences.
 */
public final class CameraPrefs {
    public static final Companion Companion = new Companion();
    /**
     * Replaced on each init call; with a different context, later reads and writes go through that
     * context's preferences.
     */
    private static CameraPrefs instance;
    private final SharedPreferences prefs;

    private CameraPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("pref.xml", Context.MODE_PRIVATE);
        Intrinsics.checkExpressionValueIsNotNull(sharedPreferences, "context.getSharedPrefere…l\", Context.MODE_PRIVATE)");
        prefs = sharedPreferences;
    }

    public static final class Companion {

        private Companion() {

        }

        public final void init(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            instance = new CameraPrefs(context);
        }

        public final void setWidth(int width) {
            CameraPrefs cameraPrefs = instance;
            if (cameraPrefs == null) {
                Intrinsics.throwNpe();
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getWidth already sees the new value.
            cameraPrefs.prefs.edit().putInt("camw", width).apply();
        }

        public final void setHeight(int height) {
            CameraPrefs cameraPrefs = instance;
            if (cameraPrefs == null) {
                Intrinsics.throwNpe();
            }
            cameraPrefs.prefs.edit().putInt("camh", height).apply();
        }

        public final Facing getFacing() {
            CameraPrefs cameraPrefs = instance;
            if (cameraPrefs == null) {
                Intrinsics.throwNpe();
            }
            // A missing key reads as 0, so FRONT is returned until setFacing has stored a value.
            if (cameraPrefs.prefs.getInt("camfc", 0) == 0) {
                return Facing.FRONT;
            }
            return Facing.BACK;
        }

        public final void setFacing(Facing facing) {
            Intrinsics.checkParameterIsNotNull(facing, "facing");
            // Every value other than Facing.FRONT is stored as 1.
            int facingVal = facing == Facing.FRONT ? 0 : 1;
            CameraPrefs cameraPrefs = instance;
            if (cameraPrefs == null) {
                Intrinsics.throwNpe();
            }
            cameraPrefs.prefs.edit().putInt("camfc", facingVal).apply();
        }

        public final int getWidth() {
            CameraPrefs cameraPrefs = instance;
            if (cameraPrefs == null) {
                Intrinsics.throwNpe();
            }
            // Returns 0 when no width has been stored yet, so a caller cannot tell that case from
            // a stored 0.
            return cameraPrefs.prefs.getInt("camw", 0);
        }

        public final int getHeight() {
            CameraPrefs cameraPrefs = instance;
            if (cameraPrefs == null) {
                Intrinsics.throwNpe();
            }
            return cameraPrefs.prefs.getInt("camh", 0);
        }

        public final void clearInstance() {
            // Stored values stay in the preferences file; only the in-memory handle is dropped.
            instance = null;
        }
    }
}
