// Stand-in for the camera view library (CameraView 1.x API), which no registry serves: see README.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * No camera device here: the view keeps the preview's state (running, facing, flash) and shows nothing.
 */
public class CameraView extends FrameLayout {
    private boolean started;
    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * start only sets a flag here; the library opens the camera device and shows its preview.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void destroy() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public Facing getFacing() {
        return facing;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }
}
