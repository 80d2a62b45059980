/* Stand-in for Play Billing (a billing service; the served versions lack these members): only what the app calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
