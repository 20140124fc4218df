package com.ralbelix.overlaycamera.camera;

import com.ralbelix.overlaycamera.OverlayActivity;

/**
 * Controls the camera on behalf of a camera holder.
 */
public interface CameraHost {
    /**
     * Stops the camera.
     */
    void stopCamera();

    /**
     * Releases the camera.
     */
    void releaseCamera();

    /**
     * Starts the camera for the given holder.
     *
     * @param newHolder The holder requesting the camera
     */
    void startCamera(OverlayActivity.CameraHolder newHolder);

    /**
     * @return The current camera holder
     */
    OverlayActivity.CameraHolder getOwner();

    /**
     * @return Whether the camera is open
     */
    boolean isCameraOpen();
}
