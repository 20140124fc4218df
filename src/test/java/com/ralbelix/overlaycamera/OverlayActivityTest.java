/*
 * Robolectric tests for OverlayActivity together with ServiceService. The screen shows a camera
 * layout that can be resized, switched and lit. It can also be popped out into a floating window
 * owned by the service and moved back. open() mimics MainActivity's intent and, because
 * Robolectric does not run started services by itself, builds and starts the requested
 * ServiceService. The same layout view object travels between the screen's container and the
 * service's window, which the tests check with assertSame. CameraPrefs carries the saved size and
 * facing across screen reopenings within a test.
 */
package com.ralbelix.overlaycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OverlayActivityTest {
    /**
     * Holds the latest screen's controller so tests can destroy, pause or resume it. Each open()
     * replaces it and leaves the older screen to the test.
     */
    private ActivityController<OverlayActivity> controller;

    @After
    public void endService() {
        // ServiceService.getInstance() is static, so a service still holding a camera would
        // otherwise be the instance the next test sees.
        if (ServiceService.getInstance() != null) {
            ServiceService.getInstance().releaseCamera();
        }
    }

    /** Opens the overlay screen as MainActivity does, then starts the service it asks Android for. */
    private OverlayActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OverlayActivity.class)
                .putExtra("screen_size", 21);
        controller = Robolectric.buildActivity(OverlayActivity.class, intent).setup();
        // Taking the next started service consumes it; null means this screen asked for none.
        Intent service = shadowOf(controller.get()).getNextStartedService();
        if (service != null) {
            assertEquals(ServiceService.class.getName(), service.getComponent().getClassName());
            // startCommand with flags 0 and start id 1 delivers the intent as a first start would.
            Robolectric.buildService(ServiceService.class, service).create().startCommand(0, 1);
        }
        return controller.get();
    }

    /** Opens the overlay screen and pops its camera out into the floating window. */
    private View popOut() {
        View layout = cameraLayout(open());
        controller.get().findViewById(R.id.btnPopup).performClick();
        return layout;
    }

    private static View cameraLayout(OverlayActivity activity) {
        // The camera layout is the container's first child; this same view moves into the floating
        // window and back.
        return ((ViewGroup) activity.findViewById(R.id.frame_camera_container)).getChildAt(0);
    }

    private static CameraView camera(View layout) {
        return layout.findViewById(R.id.overlayCamera);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant, and meta state is 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The 3 px shift from down to up is expected to count as a tap, not a drag: a later test
        // sees the window stay put after tapping at (50, 30).
        touch(view, MotionEvent.ACTION_UP, x + 3, y + 3);
    }

    @Test
    public void showsTheCameraAtTheDefaultSizeAndFacingAndStartsTheService() {
        View layout = cameraLayout(open());
        // With nothing saved, the layout is 150 by 180 px and the front camera is used.
        assertEquals(150, layout.getLayoutParams().width);
        assertEquals(180, layout.getLayoutParams().height);
        assertEquals(Facing.FRONT, camera(layout).getFacing());
        assertTrue(camera(layout).isStarted());
        assertTrue(ServiceService.getInstance() instanceof ServiceService);
    }

    @Test
    public void closesWhenStartedWithoutTheScreenSizeExtra() {
        // Only create() runs here. Without screen_size the screen finishes at once, and destroy
        // ends it.
        ActivityController<OverlayActivity> bare = Robolectric.buildActivity(OverlayActivity.class).create();
        assertTrue(bare.get().isFinishing());
        bare.destroy();
    }

    @Test
    public void draggingTheHandleResizesTheCameraAndSavesTheSize() {
        OverlayActivity activity = open();
        View layout = cameraLayout(activity);
        View resizer = activity.findViewById(R.id.iv_resizer);
        // Going down at (100, 100) and moving to (150, 130) shifts by 50 and 30. Width becomes 150
        // + 50 = 200 during the move, and height 180 + 30 = 210 is saved once the finger lifts.
        touch(resizer, MotionEvent.ACTION_DOWN, 100, 100);
        touch(resizer, MotionEvent.ACTION_MOVE, 150, 130);
        assertEquals(200, layout.getLayoutParams().width);
        touch(resizer, MotionEvent.ACTION_UP, 150, 130);
        assertEquals(200, CameraPrefs.Companion.getWidth());
        assertEquals(210, CameraPrefs.Companion.getHeight());

        controller.destroy();
        // A new screen reads the saved height back.
        assertEquals(210, cameraLayout(open()).getLayoutParams().height);
    }

    @Test
    public void switchTogglesFacingAndSavesIt() {
        View layout = cameraLayout(open());
        layout.findViewById(R.id.btn_switch).performClick();
        assertEquals(Facing.BACK, camera(layout).getFacing());
        assertEquals(Facing.BACK, CameraPrefs.Companion.getFacing());

        controller.destroy();
        assertEquals(Facing.BACK, camera(cameraLayout(open())).getFacing());
    }

    @Test
    public void flashTogglesTheTorchOnTheBackCameraOnly() {
        View layout = cameraLayout(open());
        View flash = layout.findViewById(R.id.btn_flash);
        // On the front camera the flash stays OFF; after switching to the back camera it toggles
        // to TORCH, then back to OFF.
        flash.performClick();
        assertEquals(Flash.OFF, camera(layout).getFlash());
        layout.findViewById(R.id.btn_switch).performClick();
        flash.performClick();
        assertEquals(Flash.TORCH, camera(layout).getFlash());
        flash.performClick();
        assertEquals(Flash.OFF, camera(layout).getFlash());
    }

    @Test
    public void popupMovesTheCameraIntoAFloatingWindowAndBack() {
        OverlayActivity activity = open();
        View layout = cameraLayout(activity);
        Button popup = activity.findViewById(R.id.btnPopup);
        popup.performClick();
        // In the window the layout gets WindowManager.LayoutParams but keeps its 150 px width. The
        // service owns the camera, which keeps running, and the screen finishes.
        assertTrue(layout.getLayoutParams() instanceof WindowManager.LayoutParams);
        assertEquals(150, layout.getLayoutParams().width);
        assertTrue(ServiceService.getInstance().isCameraOpen());
        assertTrue(camera(layout).isStarted());
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.close_popup), popup.getText().toString());

        // The second click brings the same view back into the container, frees the service's
        // camera and resets the label to POPUP.
        popup.performClick();
        assertSame(layout, cameraLayout(activity));
        assertFalse(ServiceService.getInstance().isCameraOpen());
        assertEquals("POPUP", popup.getText().toString());
    }

    @Test
    public void reopenedScreenTakesTheServicesCameraWhileThePopupIsOpen() {
        View layout = popOut();
        // The screen is gone while the floating window stays with the service.
        controller.destroy();

        OverlayActivity second = open();
        // A reopened screen finds the service still owning the floating layout. It shows the close
        // label and hides the resizer while the camera is away.
        assertSame(layout, ServiceService.getInstance().getOwner().view);
        assertEquals(second.getString(R.string.close_popup),
                ((Button) second.findViewById(R.id.btnPopup)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.iv_resizer).getVisibility());

        // Closing the floating window then returns that layout to the new screen.
        layout.findViewById(R.id.btn_close).performClick();
        assertSame(layout, cameraLayout(second));
        assertEquals("POPUP", ((Button) second.findViewById(R.id.btnPopup)).getText().toString());
    }

    @Test
    public void floatingWindowMovesOnDragAndShowsItsControlsOnTap() {
        View layout = popOut();
        View controls = layout.findViewById(R.id.container_controller);
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) layout.getLayoutParams();
        int startX = window.x;

        // Dragging from (10, 10) to (50, 30) moves the window by dx = 40, so x becomes startX +
        // 40, and the controls stay hidden.
        touch(camera(layout), MotionEvent.ACTION_DOWN, 10, 10);
        touch(camera(layout), MotionEvent.ACTION_MOVE, 50, 30);
        touch(camera(layout), MotionEvent.ACTION_UP, 50, 30);
        assertEquals(startX + 40, window.x);
        assertEquals(View.GONE, controls.getVisibility());

        // A tap leaves the window where it is but shows the controls; clicking them hides them
        // again.
        tap(camera(layout), 50, 30);
        assertEquals(startX + 40, window.x);
        assertEquals(View.VISIBLE, controls.getVisibility());
        controls.performClick();
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void floatingCloseEndsThePopupAndTheServiceOnceTheScreenIsGone() {
        View layout = popOut();
        controller.destroy();
        // With no screen to return to, closing stops the camera and ends the service, so
        // getInstance() turns null.
        layout.findViewById(R.id.btn_close).performClick();
        assertFalse(camera(layout).isStarted());
        assertNull(ServiceService.getInstance());
    }

    @Test
    public void floatingCloseBringsTheCameraBackWhileTheScreenShows() {
        View layout = popOut();
        // While the screen still shows, closing returns the layout there; the service stays, but
        // without a camera.
        layout.findViewById(R.id.btn_close).performClick();
        assertSame(layout, cameraLayout(controller.get()));
        assertFalse(ServiceService.getInstance().isCameraOpen());
    }

    @Test
    public void floatingBackToAppEndsThePopupAndReopensTheScreen() {
        View layout = popOut();
        controller.destroy();
        // Back to app ends the service and starts a fresh OverlayActivity with the same
        // screen_size extra.
        layout.findViewById(R.id.btn_back_to_app).performClick();
        assertNull(ServiceService.getInstance());
        Intent reopened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OverlayActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(21, reopened.getIntExtra("screen_size", 0));
    }

    @Test
    public void pauseStopsResumeStartsAndDestroyReleasesTheCamera() {
        CameraView camera = camera(cameraLayout(open()));
        // pause stops the preview and resume restarts it; the full teardown that follows ends the
        // service.
        controller.pause();
        assertFalse(camera.isStarted());
        controller.resume();
        assertTrue(camera.isStarted());
        controller.pause().stop().destroy();
        assertNull(ServiceService.getInstance());
    }

    @Test
    public void savedSettingsReadAtOnceAndClearWithTheApplication() {
        CameraPrefs.Companion.setWidth(320);
        CameraPrefs.Companion.setFacing(Facing.BACK);
        assertEquals(320, CameraPrefs.Companion.getWidth());
        assertEquals(Facing.BACK, CameraPrefs.Companion.getFacing());
        // onTerminate drops the CameraPrefs instance, so the next read throws NullPointerException
        // instead of returning the saved width.
        RuntimeEnvironment.getApplication().onTerminate();
        try {
            CameraPrefs.Companion.getWidth();
            throw new AssertionError("CameraPrefs kept its instance");
        } catch (NullPointerException expected) {
            // cleared
        }
    }
}
