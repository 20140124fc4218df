/*
 * Robolectric tests that drive MainActivity through its full lifecycle and check three things: its
 * three buttons, the toasts it shows, and whether it opens OverlayActivity. The billing stub keeps
 * its store in static fields. Each test therefore starts from clearStore, then shapes the store
 * with listProduct, recordPurchase and answerNextFlow before or after starting the activity. grant
 * sets up camera permission, the overlay flag and a license. openedOverlay takes from the activity
 * start queue, so each start can be checked once.
 */
package com.ralbelix.overlaycamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Product id that the license button is expected to query and buy; the tests list and record
     * purchases under it.
     */
    private static final String LICENSE = "overlay_camera_full";

    /**
     * BillingClient keeps products, purchases and the queued flow answer in static fields, so
     * without this a price or purchase from one test would reach the next.
     */
    @Before
    public void emptyStore() {
        BillingClient.clearStore();
    }

    /**
     * setup() runs create, start, post-create and resume, then makes the window visible. The stub
     * store answers on the calling thread, so any store query made during startup has already been
     * answered when this returns.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A false argument grants nothing but revokes nothing either: the camera permission stays as
     * set earlier and a recorded license stays recorded. The overlay flag, however, is always set
     * to the given value.
     */
    private void grant(boolean camera, boolean overlay, boolean license) {
        if (camera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        ShadowSettings.setCanDrawOverlays(overlay);
        if (license) {
            BillingClient.recordPurchase(LICENSE);
        }
    }

    /**
     * Checks both the label, compared with the resolved string resource, and the enabled state,
     * since the tests expect a granted button to be disabled.
     */
    private static void assertButton(Activity activity, int id, int text, boolean enabled) {
        Button button = activity.findViewById(id);
        assertEquals(activity.getString(text), button.getText().toString());
        assertEquals(enabled, button.isEnabled());
    }

    private static String licenseText(Activity activity) {
        return ((Button) activity.findViewById(R.id.btnLicense)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call sees only later
     * starts. Null means nothing was started, or the next start was another activity, which is
     * then consumed.
     */
    private static Intent openedOverlay(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(OverlayActivity.class.getName()) ? next : null;
    }

    @Test
    public void startShowsEachButtonWithItsStateThroughTheManifestsApplication() {
        MainActivity activity = start();
        // The manifest's Application class is the one running, and CameraPrefs reports width 0
        // before any resize has been saved.
        assertTrue(activity.getApplication() instanceof OverlayCameraApplication);
        assertEquals(0, CameraPrefs.Companion.getWidth());
        assertButton(activity, R.id.btnCameraPermission, R.string.camera_permission_not_granted, true);
        assertButton(activity, R.id.btnOverdrawPermission, R.string.overdraw_permission_not_granted, true);
        assertTrue(activity.findViewById(R.id.btnLicense).isEnabled());
    }

    @Test
    public void cameraButtonAsksForCameraThenShowsTheAnswer() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnCameraPermission).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // A denial shows the not-granted text as a toast. The empty result array that follows
        // stands for an interrupted request and must leave the button enabled and not granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertButton(activity, R.id.btnCameraPermission, R.string.camera_permission_not_granted, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertButton(activity, R.id.btnCameraPermission, R.string.camera_permission_granted, false);
    }

    @Test
    public void overlayButtonOpensTheSystemScreenThenShowsTheAnswer() {
        MainActivity activity = start();
        activity.findViewById(R.id.btnOverdrawPermission).performClick();
        // The click starts the system overlay settings screen for result, with this app's package
        // as its data URI.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.ralbelix.overlaycamera", settings.getDataString());

        // The canceled result arrives while overlays are still off, so a toast follows. The OK
        // result comes only after canDrawOverlays is switched on, and then the button turns
        // granted and disabled.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.overdraw_permission_not_granted), ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertButton(activity, R.id.btnOverdrawPermission, R.string.overdraw_permission_granted, false);
    }

    @Test
    public void licenseButtonShowsTheStorePriceAndALicenseInTheHistory() {
        BillingClient.listProduct(LICENSE, "2,49 €");
        // The listed price is appended to the label: 2,49 € gives License Required (2,49 €).
        assertEquals("License Required (2,49 €)", licenseText(start()));

        // Licensed but without camera or overlay: the purchase history marks the button purchased,
        // and no overlay opens because the other two conditions fail.
        grant(false, false, true);
        MainActivity licensed = start();
        assertButton(licensed, R.id.btnLicense, R.string.license_purchased, false);
        assertNull(openedOverlay(licensed));
    }

    @Test
    public void buyingTheLicenseThroughTheStoreMarksItPurchased() {
        MainActivity activity = start();
        // Queued answer 0 makes the stub pay and record the purchase; the expected toast is the
        // product id.
        BillingClient.answerNextFlow(0);
        activity.findViewById(R.id.btnLicense).performClick();
        assertEquals(LICENSE, ShadowToast.getTextOfLatestToast());
        assertButton(activity, R.id.btnLicense, R.string.license_purchased, false);
    }

    @Test
    public void eachOtherStoreAnswerOfAPurchaseFlow() {
        grant(true, true, false);
        MainActivity activity = start();
        // With nothing queued, the stub answers 1, which the activity shows as Purchased
        // cancelled.
        activity.findViewById(R.id.btnLicense).performClick();
        assertEquals("Purchased cancelled", ShadowToast.getTextOfLatestToast());
        // Code 6 is shown in hex, padded to four digits: 0x0006.
        BillingClient.answerNextFlow(6);
        activity.findViewById(R.id.btnLicense).performClick();
        assertEquals("Failed to purchase: Error code: 0x0006", ShadowToast.getTextOfLatestToast());
        assertNull(openedOverlay(activity));

        // Once the product is owned, the stub answers 7 whatever is queued. With camera and
        // overlay granted from the start, the click is then expected to open the overlay and
        // finish the activity.
        BillingClient.recordPurchase(LICENSE);
        activity.findViewById(R.id.btnLicense).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(openedOverlay(activity) != null);
    }

    @Test
    public void tenTapsOnTheTitleThenOneMoreBuyTheAlternateProduct() {
        MainActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        // The queued answer 0 waits through the ten taps, which launch no flow, and pays the flow
        // started by the eleventh.
        BillingClient.answerNextFlow(0);
        for (int i = 0; i < 10; i++) {
            layout.getChildAt(0).performClick();
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // The eleventh tap buys the product fullversion instead of LICENSE, as the toast shows.
        layout.getChildAt(0).performClick();
        assertEquals("fullversion", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayScreenOpensOnlyWhenCameraOverlayAndLicenseAreAllGranted() {
        // Each row leaves out exactly one of camera, overlay and license.
        boolean[][] missingOne = {{false, true, true}, {true, false, true}, {true, true, false}};
        for (boolean[] states : missingOne) {
            // clearStore removes the license recorded by the previous row.
            BillingClient.clearStore();
            grant(states[0], states[1], states[2]);
            MainActivity activity = start();
            // A direct call must also refuse to open the overlay while one condition is missing.
            activity.launchOverlayIfReady();
            assertNull(openedOverlay(activity));
            assertFalse(activity.isFinishing());
            // grant never revokes, so the camera permission is denied here before the next row.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        grant(true, true, true);
        MainActivity activity = start();
        Intent overlay = openedOverlay(activity);
        // With all three in place, startup alone opens the overlay, passing a screen_size extra of
        // 21, and the activity finishes.
        assertEquals(21, overlay.getIntExtra("screen_size", 0));
        assertTrue(activity.isFinishing());
    }
}
