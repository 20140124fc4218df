/*
 * Gate screen that collects three prerequisites (camera permission, overlay permission and the
 * in-app license) and hands off to OverlayActivity once all three are met. Each prerequisite is
 * tracked in permissionStates (index 0 camera, 1 overlay, 2 license), where 1 means satisfied, and
 * its button is disabled and relabelled once satisfied. Permission results arrive through
 * onRequestPermissionsResult and onActivityResult, and license state arrives through the billing
 * client's asynchronous callbacks. Most paths that set a flag to 1 then call launchOverlayIfReady,
 * which starts the overlay and finishes this activity. onCreate must build permissionStates and
 * bind the views before the billing connection starts, because the callbacks write to both.
 */
package com.ralbelix.overlaycamera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private Button cameraPermissionButton;
    private Button overdrawPermissionButton;
    private Button licenseButton;
    /**
     * Three flags indexed camera, overlay, license; 1 means satisfied and 0 means not. Allocated
     * in onCreate, so every reader relies on onCreate having run.
     */
    private int[] permissionStates;
    /**
     * Formatted price from the SKU query; stays null until a details entry for overlay_camera_full
     * arrives.
     */
    private String licensePrice;
    /**
     * Built in startBillingConnection; queryPurchases (also called from onResume) and both
     * purchase buttons use it.
     */
    private BillingClient billingClient;

    /**
     * Marks the license as owned for one purchase passed from onPurchasesUpdated, whatever its
     * SKU: it shows the SKU, logs the purchase, disables the button and sets flag 2. Unlike
     * queryPurchases, it does not call launchOverlayIfReady itself.
     */
    private void handlePurchase(Purchase p) {
        Toast.makeText(this, p.getSku(), Toast.LENGTH_SHORT).show();
        AppLog.log(p.toString());
        licenseButton.setEnabled(false);
        licenseButton.setText(R.string.license_purchased);
        permissionStates[2] = 1;
        AppLog.log("License purchased successful.");
    }

    /**
     * Builds the client with this activity as its purchase listener, then connects; only a
     * successful setup triggers the price query and the purchase history query, both asynchronous.
     */
    private void startBillingConnection() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Do nothing here.
            }

            @Override
            public void onBillingSetupFinished(int responseCode) {
                // 0 is the billing library's OK code; any other result leaves the license button
                // with its layout text and flag 2 at 0.
                if (responseCode == 0) {
                    // Service initialised successfully.
                    queryLicenseDetails();
                    queryPurchases();
                }
            }
        });
    }

    /**
     * Asks for details of the single in-app product overlay_camera_full and writes its price into
     * the license button label.
     */
    private void queryLicenseDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add("overlay_camera_full");
        SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
        p.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(p.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                if (responseCode == 0) {
                    // license details received
                    if (skuDetailsList != null) {
                        for (SkuDetails details : skuDetailsList) {
                            String sku = details.getSku();
                            String price = details.getPrice();
                            // Only the matching SKU updates licensePrice; if several entries
                            // matched, the last one would win.
                            if (sku.equals("overlay_camera_full")) {
                                licensePrice = price;
                            }
                        }
                        // Runs once after the loop, e.g. a price of "$1.99" yields "License
                        // Required ($1.99)".
                        licenseButton.setText(String.format("License Required (%s)", licensePrice));
                    }
                }
            }
        });
    }

    private void bindViews() {
        cameraPermissionButton = findViewById(R.id.btnCameraPermission);
        overdrawPermissionButton = findViewById(R.id.btnOverdrawPermission);
        licenseButton = findViewById(R.id.btnLicense);
    }

    /**
     * Reads the current camera and overlay grants, sets flags 0 and 1 to match, and toggles the
     * buttons so only missing permissions stay clickable. It never touches the license flag or
     * launches the overlay.
     */
    private void refreshPermissionState() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Camera permission granted
            cameraPermissionButton.setEnabled(false);
            cameraPermissionButton.setText(R.string.camera_permission_granted);
            permissionStates[0] = 1;
        } else {
            // Camera permission not granted
            cameraPermissionButton.setEnabled(true);
            cameraPermissionButton.setText(R.string.camera_permission_not_granted);
            permissionStates[0] = 0;
        }
        // Below API 23 the overlay permission comes with the install, so the check short-circuits
        // into the granted branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            // Overdraw permission not granted.
            overdrawPermissionButton.setEnabled(true);
            permissionStates[1] = 0;
            overdrawPermissionButton.setText(R.string.overdraw_permission_not_granted);
        } else {
            // Overdraw permission granted.
            overdrawPermissionButton.setEnabled(false);
            overdrawPermissionButton.setText(R.string.overdraw_permission_granted);
            permissionStates[1] = 1;
        }
    }

    /**
     * Searches the purchase history for overlay_camera_full; a hit disables the license button,
     * sets flag 2 and tries to launch.
     */
    private void queryPurchases() {
        AppLog.log("Purchase query");
        billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                AppLog.log("Query result");
                // 7 is the billing library's already-owned code and is accepted as success along
                // with OK.
                if (responseCode == 0 || responseCode == 7) {
                    // success
                    if (purchasesList != null) {
                        for (Purchase purchase : purchasesList) {
                            if (purchase.getSku().equals("overlay_camera_full")) {
                                // license purchased
                                licenseButton.setEnabled(false);
                                licenseButton.setText(R.string.license_purchased);
                                permissionStates[2] = 1;
                                // Because this query also runs on every onResume, a user who has
                                // both permissions and owns the license is sent straight on to the
                                // overlay.
                                launchOverlayIfReady();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Receives the outcome of launchBillingFlow. OK with a list treats every purchase in it as the
     * license; 1 (canceled) shows a cancel toast; 7 (already owned) sets flag 2 and tries to
     * launch without a toast. Any other code, and OK with a null list, falls to the generic error
     * toast.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == 0 && purchases != null) {
            // payment successful
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            // some error occurred.
            String message;
            if (responseCode == 1) {
                // just say purchased cancelled
                message = "Purchased cancelled";
            } else if (responseCode == 7) {
                // item already owned
                permissionStates[2] = 1;
                // This path doesn't relabel or disable the license button.
                launchOverlayIfReady();
                return;
            } else {
                // error something went wrong
                message = "Failed to purchase: Error code: 0x000" + responseCode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts presses of the test button and stops at 10.
     */
    private int testCounter = 0;

    // Used to test with alternate license product.
    public void doTest(View v) {
        // The first ten calls only count; every call from the eleventh on launches the flow for
        // the fullversion product, and an OK result is handled like the license by
        // onPurchasesUpdated.
        if (testCounter == 10) {
            // test mode:
            BillingFlowParams p = BillingFlowParams.newBuilder()
                    .setSku("fullversion")
                    .setType("inapp")
                    .build();
            billingClient.launchBillingFlow(this, p);
        } else {
            if (testCounter < 10) {
                testCounter++;
            }
        }

    }

    /**
     * Starts OverlayActivity only when all three flags are 1, then finishes this screen so Back
     * does not return here.
     */
    public void launchOverlayIfReady() {
        // if all permission are on, you are ready.
        if (permissionStates[0] == 1 && permissionStates[1] == 1 && permissionStates[2] == 1) {
            Intent intent = new Intent(this, OverlayActivity.class);
            // OverlayActivity finishes itself unless this extra holds exactly this value, so every
            // launch path must set it.
            intent.putExtra("screen_size", Build.VERSION_CODES.LOLLIPOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches requestOverlayPermission.
        if (requestCode == 1) { // Overlay permission code.
            // The result code is ignored and the grant is re-read with canDrawOverlays; if it is
            // still missing, control falls through to the denial toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    overdrawPermissionButton.setEnabled(false);
                    overdrawPermissionButton.setText(R.string.overdraw_permission_granted);
                    permissionStates[1] = 1;
                    // If all necessary permission granted, start overlay activity..
                    launchOverlayIfReady();
                    return;
                }
            }
            // Permission denied.
            ToastHelper.showToast(this, getString(R.string.overdraw_permission_not_granted));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Flags must exist before refreshPermissionState and any billing callback write to them.
        permissionStates = new int[]{0, 0, 0};
        bindViews();
        // No launch is attempted here; it waits for the purchase query that runs after billing
        // setup.
        refreshPermissionState();
        keyParts = new String[3];
        char[] key0 = {'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', '0'};
        char[] key1 = {'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', '1'};
        char[] key2 = {'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', '2'};
        char[] key3 = {'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', '3'};
        char[] key4 = {'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', '4'};
        char[] key5 = {'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', '5'};
        char[] key6 = {'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', '6'};

        keyParts[0] = String.valueOf(key0);
        keyParts[1] = "asdjDNijkajsUjh452asdISUD/3sDJN32Qiai3g1KOI KAM KA NAHI HAI";
        keyParts[2] = String.valueOf(key6);

        // License key assembled from its parts.
        String key = AppLog.keyPrefix() + "ANB" + AppLog.keySegment().toLowerCase() +
                String.valueOf(key2) + String.valueOf(key1) + String.valueOf(key3) +
                "jL2rCr2u1Rz3Pvr6l0qrBeo64kf78sRv2cJ7Kt28n8wxvdK0" + keyParts[0] +
                String.valueOf(key4) + keyParts[2] + String.valueOf(key5);
        // Started last so views and flags are ready when its callbacks run.
        startBillingConnection();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 matches requestCameraPermission; an empty grantResults array is treated
        // as a denial.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission granted.
                cameraPermissionButton.setText(R.string.camera_permission_granted);
                cameraPermissionButton.setEnabled(false);
                permissionStates[0] = 1;
                launchOverlayIfReady();
            } else {
                ToastHelper.showToast(this, getString(R.string.camera_permission_not_granted));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks ownership each time the screen returns, so the launch check runs again after
        // coming back from settings or the billing flow.
        queryPurchases();
    }

    /**
     * Button handler; the outcome arrives asynchronously in onPurchasesUpdated.
     */
    public void purchaseLicense(View v) {
        BillingFlowParams p = BillingFlowParams.newBuilder()
                .setSku("overlay_camera_full")
                .setType("inapp")
                .build();
        billingClient.launchBillingFlow(this, p);
    }

    public void requestCameraPermission(View v) {
        // Request code 0 is what onRequestPermissionsResult filters on.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
    }

    /**
     * Opens the system overlay setting for this package with request code 1. Below API 23 it does
     * nothing, because refreshPermissionState already counts the permission as granted there.
     */
    public void requestOverlayPermission(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1);
        }
    }

    String[] keyParts;
}
