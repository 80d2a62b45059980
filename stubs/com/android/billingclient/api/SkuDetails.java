/* Stand-in for Play Billing (a billing service; the served versions lack these members): only what the app calls. */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String title;
    private final String price;

    SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
