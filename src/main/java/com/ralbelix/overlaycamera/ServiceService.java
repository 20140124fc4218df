/*
 * Service that shows the shared camera view as a floating window over other apps, and serves as
 * the CameraHost that OverlayActivity reaches through the static getInstance. onStartCommand
 * publishes the instance and prepares the window params, so the other host methods rely on it
 * having run. startCamera adds the holder's view to the window manager and makes it draggable, and
 * stopCamera removes it so the activity can reattach it. releaseCamera drops everything and stops
 * the service, and overlayShown tracks whether the view is currently in the window.
 */
package com.ralbelix.overlaycamera;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ralbelix.overlaycamera.camera.CameraHost;

public class ServiceService extends Service implements CameraHost {

    /**
     * Set in onStartCommand and cleared in releaseCamera; OverlayActivity reads null as the
     * service not running.
     */
    private static CameraHost instance;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private OverlayActivity.CameraHolder cameraHolder;
    private boolean overlayShown;

    public static CameraHost getInstance() {
        return instance;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void makeDraggable(final WindowManager.LayoutParams params) {
        cameraHolder.camera.setOnTouchListener(new View.OnTouchListener() {

            private int initialX, initialY;
            private float touchStartX, touchStartY;


            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        touchStartX = motionEvent.getRawX();
                        touchStartY = motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        int distX = (int) (motionEvent.getRawX() - touchStartX);
                        int distY = (int) (motionEvent.getRawY() - touchStartY);
                        // E.g. DOWN at (100,200) and UP at (105,203) is a tap; UP at (100,215) is
                        // a move.
                        if (Math.abs(distX) < 10 && Math.abs(distY) < 10) {
                            // Not an intentional move, show the controller.
                            cameraHolder.controlsContainer.setVisibility(View.VISIBLE);
                            view.performClick();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Offsets are measured from the start of the gesture rather than per
                        // event, so rounding doesn't accumulate.
                        params.x = initialX + (int) (motionEvent.getRawX() - touchStartX);
                        params.y = initialY + (int) (motionEvent.getRawY() - touchStartY);
                        windowManager.updateViewLayout(cameraHolder.view, params);
                        break;
                    default:
                        // Other actions are left unconsumed.
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Builds a window that takes no focus and passes outside touches to whatever lies beneath,
     * anchored top-left with an 8 dp margin; startCamera replaces the width and height.
     */
    private void createLayoutParams() {
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.OPAQUE);
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = AppLog.dpToPx(8);
        layoutParams.y = AppLog.dpToPx(8);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Publishing here means getInstance stays null until the first start command is delivered;
        // each start also resets the params and overlayShown.
        instance = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        createLayoutParams();
        overlayShown = false;
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public OverlayActivity.CameraHolder getOwner() {
        return cameraHolder;
    }

    @Override
    public void startCamera(OverlayActivity.CameraHolder cameraHolder) {
        this.cameraHolder = cameraHolder;
        if (!overlayShown) {
            int width = CameraPrefs.Companion.getWidth();
            if (width == 0) {
                width = 150;
            }
            int height = CameraPrefs.Companion.getHeight();
            if (height == 0) {
                height = 180;
            }
            // The same fallback size as OverlayActivity goes to both the view and the window, so
            // the floating window matches the in-app preview.
            cameraHolder.view.getLayoutParams().width = width;
            cameraHolder.view.getLayoutParams().height = height;
            layoutParams.width = width;
            layoutParams.height = height;
            windowManager.addView(cameraHolder.view, layoutParams);
        }
        makeDraggable(layoutParams);
        cameraHolder.controlsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide the controller.
                view.setVisibility(View.GONE);
            }
        });
        // Restarts the camera that OverlayActivity stopped before handing the holder over.
        cameraHolder.camera.start();
        overlayShown = true;
    }

    @Override
    public boolean isCameraOpen() {
        return overlayShown;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void stopCamera() {
        cameraHolder.camera.stop();
        windowManager.removeViewImmediate(cameraHolder.view);
        overlayShown = false;
        cameraHolder.camera.setOnTouchListener(null);
        cameraHolder.controlsContainer.setVisibility(View.GONE);
        cameraHolder.controlsContainer.setOnClickListener(null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void releaseCamera() {
        instance = null;
        try {
           // removeView throws if the view is not in the window, e.g. after stopCamera; the catch
           // still clears the manager.
           windowManager.removeView(cameraHolder.view);
           windowManager = null;
        } catch (Exception ex) {
            windowManager = null;
        }
        try {
            cameraHolder.camera.setOnTouchListener(null);
        } catch (Exception ex) {}
        try {
            cameraHolder = null;
        } catch (Exception ex) {}
        try {
            onDestroy();
            stopSelf();
        } catch (Exception ex) {}
    }
}
