/* Stand-in for Play Billing (a billing service; the served versions lack these members): only what the app calls. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
