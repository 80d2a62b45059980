/* Stand-in for Play Billing (a billing service; the served versions lack these members): only what the app calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects at once and answers product details from its catalogue. The store is unpaid: a billing
 * flow ends as cancelled unless a purchase for that product has been set by setPurchase.
 * Callbacks arrive on the main thread, after the call returns, as the real library's do.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    /** Product id to title and price. */
    static final Map<String, String[]> CATALOGUE = new LinkedHashMap<>();
    static {
        CATALOGUE.put("uk.co.boogiebouncextreme.boogiebounce.subs.allaccesstmfreetrial_lower", new String[]{"All access, 30-day free trial", "£1.99"});
        CATALOGUE.put("uk.co.boogiebouncextreme.boogiebounce.subs.allaccessfreetrial_lower", new String[]{"All access, free trial", "£1.99"});
        CATALOGUE.put("uk.co.boogiebouncextreme.boogiebounce.subs.allaccess_lowered", new String[]{"All access", "£1.99"});
        CATALOGUE.put("uk.co.boogiebouncextreme.boogiebounce.subs.strengthandtone", new String[]{"Strength & Tone and HIIT", "£0.99"});
        CATALOGUE.put("uk.co.boogiebouncextreme.boogiebounce.subs.bands", new String[]{"Bands", "£1.99"});
        CATALOGUE.put("uk.co.boogiebouncextreme.boogiebounce.subs.kidz", new String[]{"Kidz", "£1.99"});
    }

    private static final Map<String, Purchase> PURCHASES = new HashMap<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real builder keeps it to bind to the Play billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Records that the next billing flow for this product is paid. */
    public static Purchase setPurchase(String sku) {
        Purchase purchase = new Purchase(sku, "GPA." + System.nanoTime(), "token-" + sku + "-" + System.nanoTime(), System.currentTimeMillis());
        PURCHASES.put(sku, purchase);
        return purchase;
    }

    public static void clearPurchases() {
        PURCHASES.clear();
    }

    /**
     * Reports OK at once without binding any service, and never calls
     * onBillingServiceDisconnected, unlike the real client.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            String[] product = CATALOGUE.get(sku);
            if (product != null) {
                details.add(new SkuDetails(sku, product[0], product[1]));
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /**
     * Shows no purchase screen and always returns OK; the outcome depends only on setPurchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = PURCHASES.get(params.getSkuDetails().getSku());
        mainHandler.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_UNAVAILABLE;
        for (Purchase purchase : PURCHASES.values()) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code, "");
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, while the real call turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
