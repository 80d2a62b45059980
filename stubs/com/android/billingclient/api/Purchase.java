/* Stand-in for Play Billing (a billing service; the served versions lack these members): only what the app calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String sku;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    boolean acknowledged;

    Purchase(String sku, String orderId, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Always PURCHASED here; the real class reads the state from Play's purchase data and can
     * report pending.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("orderId", orderId).put("productId", sku).put("purchaseTime", purchaseTime)
                    .put("purchaseToken", purchaseToken).put("acknowledged", acknowledged).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + getOriginalJson();
    }
}
