/*
 * Reports which subscription row was tapped, with its view and position.
 */
package uk.co.veltebex.boogiebounce.Subscriptions;

import android.view.View;

public interface ISubscriptionClickListener {
    void onSubscriptionClickListener(View view, int pos);
}
