/*
 * Shows the camera preview inside this activity and lets the user pop it out into a floating
 * window owned by ServiceService, or pull it back in. A CameraHolder wraps the inflated camera
 * layout and its controls and is passed between the activity and the service, so only one of them
 * shows it at a time. cameraReady is true only while the view sits in this activity's container,
 * and the lifecycle methods start or stop the camera based on it. The static visibleOverlay lets
 * the floating window's buttons reach the activity currently on screen. Preview size comes from
 * CameraPrefs, with 150 by 180 as the fallback, and is saved back after a resize drag.
 */
package com.ralbelix.overlaycamera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;

public class OverlayActivity extends AppCompatActivity {

    private CameraHolder cameraHolder;
    /**
     * True while the preview is attached to container; false after handing it to the service.
     */
    private boolean cameraReady;
    private FrameLayout container;
    private Button popupButton;
    private ImageView resizer;
    /**
     * Set at the end of onCreate and cleared in onDestroy; the floating controls use it to choose
     * between returning the preview to an activity and releasing it.
     */
    private static OverlayActivity visibleOverlay;

    /**
     * Restores the facing saved by switchCamera.
     */
    private void applyFacing(CameraView view) {
        view.setFacing(CameraPrefs.Companion.getFacing());
    }

    /**
     * Moves the shared camera view into the container and sizes it from saved prefs. A stored 0
     * means unset and falls back to 150 by 180 pixels.
     */
    private void attachCameraView() {
        container.removeAllViews();
        container.addView(cameraHolder.view);
        // set size
        int width = CameraPrefs.Companion.getWidth();
        if (width == 0) {
            width = 150;
        }
        int height = CameraPrefs.Companion.getHeight();
        if (height == 0) {
            height = 180;
        }
        cameraHolder.view.getLayoutParams().width = width;
        cameraHolder.view.getLayoutParams().height = height;
        cameraReady = true;
    }

    /**
     * Switches between OFF and TORCH; any mode other than OFF is turned off, and the torch is
     * never switched on for the front camera.
     */
    private void toggleFlash() {
        if (cameraHolder == null || cameraHolder.camera == null) return;
        if (cameraHolder.camera.getFlash() == Flash.OFF) {
            if (cameraHolder.camera.getFacing() == Facing.FRONT) {
                // no flash in front camera.
                return;
            }
            AppLog.log("Turning on flash.");
            cameraHolder.camera.setFlash(Flash.TORCH);
        } else {
            cameraHolder.camera.setFlash(Flash.OFF);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay);
        container = findViewById(R.id.frame_camera_container);
        // Finishes unless launched with the screen_size extra set by MainActivity or the floating
        // back button; a null intent is let through.
        if (getIntent() != null && getIntent().getIntExtra("screen_size", 0) != Build.VERSION_CODES.LOLLIPOP) {
            finish();
            return;
        }
        popupButton = findViewById(R.id.btnPopup);
        resizer = findViewById(R.id.iv_resizer);
        View cameraView = LayoutInflater.from(this).inflate(R.layout.layout_camera, null, false);
        // With no running service, a fresh holder is built and shown here and the service is
        // started. Otherwise the holder is taken from the service and attached here only if the
        // service isn't currently showing it.
        if (ServiceService.getInstance() == null) {
            cameraHolder = new CameraHolder(cameraView);
            applyFacing(cameraHolder.camera);
            attachCameraView();
            // service has not started yet
            Intent intent = new Intent(this, ServiceService.class);
            // getInstance stays null until the service's onStartCommand runs.
            startService(intent);
        } else {
            // service has started.
            cameraHolder = ServiceService.getInstance().getOwner();
            if (!ServiceService.getInstance().isCameraOpen()) {
                attachCameraView();
            } else {
                // camera is already popped up
                popupButton.setText(R.string.close_popup);
                // cameraReady stays false in this branch, so this activity's pause and resume
                // leave the floating camera running.
                resizer.setVisibility(View.GONE);
            }
        }
        resizer.setOnTouchListener(new ResizeTouchListener());
        visibleOverlay = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.log("Destroying activity: Robin");
        container.removeAllViews();
        // Only a holder attached here is destroyed and the service released; a floating preview
        // outlives this activity.
        if (cameraReady) {
            cameraHolder.camera.destroy();
            cameraHolder = null;
            ServiceService.getInstance().releaseCamera();
        }
        // After this, the floating controls take their no-activity branch.
        visibleOverlay = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is paused with the activity only while it is shown here.
        if (cameraReady) {
            cameraHolder.camera.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraReady) {
            cameraHolder.camera.start();
        }
    }

    public void startCamera(View view) {
        // Toggles display by comparing the label with the literal "POPUP": a match hands the
        // holder to the service, anything else takes it back.
        if (popupButton.getText().toString().equals("POPUP")) {
            if (ServiceService.getInstance() != null) {
                container.removeAllViews();
                resizer.setVisibility(View.GONE);
                // Stopped here and restarted by the service's startCamera once the view is in the
                // overlay window.
                cameraHolder.camera.stop();
                ServiceService.getInstance().startCamera(cameraHolder);
                popupButton.setText(R.string.close_popup);
                // Cleared so this activity's lifecycle no longer stops or destroys the camera the
                // service now shows.
                cameraReady = false;
                // Leaves the activity so only the floating window remains.
                onBackPressed();
            }
        } else {
            // close the popup and show the camera here
            resizer.setVisibility(View.VISIBLE);
            // The view must leave the overlay window first, because a view can have only one
            // parent when attachCameraView adds it here.
            ServiceService.getInstance().stopCamera();
            attachCameraView();
            popupButton.setText(R.string.popup);
            cameraHolder.camera.start();
        }
    }

    /**
     * Flips between front and back and persists the new facing so applyFacing restores it next
     * time; the floating window's switch button calls this too.
     */
    public void switchCamera(View v) {
        if (cameraHolder == null || cameraHolder.camera == null) {
            return;
        }
        if (cameraHolder.camera.getFacing() == Facing.FRONT) {
            cameraHolder.camera.setFacing(Facing.BACK);
        } else {
            cameraHolder.camera.setFacing(Facing.FRONT);
        }
        CameraPrefs.Companion.setFacing(cameraHolder.camera.getFacing());
    }

    /**
     * Bundles the inflated camera layout, its CameraView and the controls panel, and wires the
     * control buttons once at construction so they work wherever the view is shown. The controls
     * start hidden; the service shows them on a tap.
     */
    public class CameraHolder {
        public CameraView camera;
        public View view;
        public View controlsContainer;

        CameraHolder(View view) {
            this.view = view;
            camera = view.findViewById(R.id.overlayCamera);
            controlsContainer = view.findViewById(R.id.container_controller);
            controlsContainer.setVisibility(View.GONE);
            closeButton = controlsContainer.findViewById(R.id.btn_close);
            backButton = controlsContainer.findViewById(R.id.btn_back_to_app);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With an activity on screen, close delegates to its startCamera toggle, which
                    // pulls the preview back in; with none, the camera is destroyed and the
                    // service torn down.
                    if (visibleOverlay != null) {
                        try {
                            visibleOverlay.startCamera(visibleOverlay.popupButton);
                        } catch (Exception ex) {
                            // Do nothing
                        }
                    } else {
                        cameraHolder.camera.destroy();
                        ServiceService.getInstance().releaseCamera();
                    }
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (visibleOverlay != null) {
                        try {
                            visibleOverlay.startCamera(visibleOverlay.popupButton);
                        } catch (Exception ex) {
                            // Do nothing
                        }
                    } else {
                        cameraHolder.camera.destroy();
                        ServiceService.getInstance().releaseCamera();
                        // With no activity on screen, the floating camera is released and a new
                        // OverlayActivity is opened with the required extra. releaseCamera has
                        // cleared the instance, so the new activity builds a fresh holder and
                        // restarts the service.
                        Intent intent = new Intent(OverlayActivity.this, OverlayActivity.class);
                        intent.putExtra("screen_size", Build.VERSION_CODES.LOLLIPOP);
                        startActivity(intent);
                    }
                }
            });
            controlsContainer.findViewById(R.id.btn_switch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switchCamera(view);
                }
            });
            controlsContainer.findViewById(R.id.btn_flash).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFlash();
                }
            });
        }

        Button closeButton;
        Button backButton;
    }

    /**
     * Resizes the in-activity preview while the resizer handle is dragged: the new size is the
     * size at DOWN plus the finger's travel since DOWN, applied on each MOVE and saved to prefs on
     * UP.
     */
    class ResizeTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // UP saves the params the last MOVE set, then falls out to performClick and
                // returns false.
                case MotionEvent.ACTION_UP:
                    int height = cameraHolder.view.getLayoutParams().height;
                    int width = cameraHolder.view.getLayoutParams().width;
                    CameraPrefs.Companion.setHeight(height);
                    CameraPrefs.Companion.setWidth(width);
                    break;
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    initialWidth = cameraHolder.view.getWidth();
                    initialHeight = cameraHolder.view.getHeight();
                    // Returning true on DOWN makes the following MOVE and UP events arrive here.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    AppLog.log("EVENT: " + (event.getRawX() - downX));
                    // E.g. a 150-pixel-wide view dragged 40 pixels right becomes 190 wide.
                    float newWidth = initialWidth + (event.getRawX() - downX);
                    float newHeight = initialHeight + (event.getRawY() - downY);
                    cameraHolder.view.getLayoutParams().width = (int) newWidth;
                    cameraHolder.view.getLayoutParams().height = (int) newHeight;
                    container.updateViewLayout(cameraHolder.view, cameraHolder.view.getLayoutParams());
                    return true;
            }
            v.performClick();
            return false;
        }

        private float downX, downY;
        private float initialWidth, initialHeight;
    }
}
