// Stand-in for the camera view library (CameraView 1.x API), which no registry serves: see README.
package com.otaliastudios.cameraview;

public enum Flash {
    /**
     * Only OFF and TORCH exist here; the library also has ON and AUTO.
     */
    OFF, TORCH
}
