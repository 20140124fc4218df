// Stand-in for the store's billing library (1.x API), which no registry serves: see README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small store that answers on the calling thread. It starts empty and answers every purchase flow
 * unpaid (cancelled); only the static calls below, which tests make, list products, record purchases
 * or let the next flow pay.
 */
public class BillingClient {
    private static final Map<String, String> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int nextFlowResponse = 1;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * This stub calls back at once on the calling thread with code 0, whereas the billing library
     * first connects to the store service and answers later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(0);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (products.containsKey(sku)) {
                details.add(new SkuDetails(sku, products.get(sku)));
            }
        }
        responseListener.onSkuDetailsResponse(0, details);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(0, new ArrayList<>(purchases));
    }

    /**
     * This stub answers at once, with no store screen, unlike the library, which shows the
     * purchase dialog first. An owned product answers 7 whatever was queued.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int response = nextFlowResponse;
        nextFlowResponse = 1;
        for (Purchase owned : purchases) {
            if (owned.getSku().equals(params.getSku())) {
                response = 7;
            }
        }
        List<Purchase> bought = null;
        if (response == 0) {
            bought = Collections.singletonList(new Purchase(params.getSku()));
            purchases.addAll(bought);
        }
        listener.onPurchasesUpdated(response, bought);
        return response;
    }

    /** Test only: the store lists this product at this price. */
    public static void listProduct(String sku, String price) {
        products.put(sku, price);
    }

    /** Test only: the store holds a purchase of this product. */
    public static void recordPurchase(String sku) {
        purchases.add(new Purchase(sku));
    }

    /** Test only: how the next purchase flow answers (0 pays); later flows are cancelled again. */
    public static void answerNextFlow(int responseCode) {
        nextFlowResponse = responseCode;
    }

    /** Test only: empties the store. */
    public static void clearStore() {
        products.clear();
        purchases.clear();
        nextFlowResponse = 1;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
