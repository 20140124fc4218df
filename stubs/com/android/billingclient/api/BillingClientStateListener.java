// Stand-in for the store's billing library (1.x API), which no registry serves: see README.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
