/*
 * Shows each subscription product in a list with its title and price for
 * ManageSubscriptionsActivity, and starts a Play Billing purchase when a row's buy button is
 * tapped. The holder forwards button taps to a listener that onBindViewHolder sets, passing the
 * tapped row's position. The listener looks up that product and launches the billing flow from the
 * activity.
 */
package uk.co.veltebex.boogiebounce.Subscriptions;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import uk.co.veltebex.boogiebounce.R;

public class BBManageSubscriptionsAdapter extends RecyclerView.Adapter<BBManageSubscriptionsAdapter.BBManageSubscriptionsHolder> {
    
    ManageSubscriptionsActivity subscriptionActivity;
    /**
     * Held by reference, not copied, so changes to the caller's list show up after a notify call.
     */
    List<SkuDetails> skuDetailsList;
    BillingClient billingClient;
    
    public BBManageSubscriptionsAdapter(ManageSubscriptionsActivity subscriptionActivity, List<SkuDetails> skuDetailsList, BillingClient billingClient) {
        this.subscriptionActivity = subscriptionActivity;
        this.skuDetailsList = skuDetailsList;
        this.billingClient = billingClient;
    }

    @NonNull
    @Override
    public BBManageSubscriptionsAdapter.BBManageSubscriptionsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    
        // Row views are inflated with the activity's base context rather than the parent's.
        Context context = subscriptionActivity.getBaseContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.layout_subscription_item, parent, false);
        
        return new BBManageSubscriptionsHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull BBManageSubscriptionsHolder holder, int position) {
        holder.subscriptionNameTxtVw.setText(skuDetailsList.get(position).getTitle()); 
        holder.subscriptionPriceTxtVw.setText(skuDetailsList.get(position).getPrice());
    
        // Set again on every bind, so a recycled holder always points at the current list and
        // client.
        holder.setiSubscriptionClickListener((v, pos) -> {
        
            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetailsList.get(pos))
                    .build();
            // The flow is launched from the activity, which the billing library needs in order to
            // show its purchase screen.
            billingClient.launchBillingFlow(subscriptionActivity, billingFlowParams);
        
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the product list size.
        return skuDetailsList.size();
    }
    
    public class BBManageSubscriptionsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    
        /**
         * Stays null until onBindViewHolder runs for this holder.
         */
        ISubscriptionClickListener iSubscriptionClickListener;
    
        public void setiSubscriptionClickListener(ISubscriptionClickListener iSubscriptionClickListener) {
            this.iSubscriptionClickListener = iSubscriptionClickListener;
        }
    
        TextView subscriptionNameTxtVw, subscriptionPriceTxtVw;
        Button subscriptionBuyButton;
        
        public BBManageSubscriptionsHolder(@NonNull View itemView) {
            super(itemView);
            
            subscriptionNameTxtVw = itemView.findViewById(R.id.subscriptionNameTxtVw);
            subscriptionPriceTxtVw = itemView.findViewById(R.id.subscriptionPriceTxtVw);
            subscriptionBuyButton = itemView.findViewById(R.id.subscriptionBuyButton);
            subscriptionBuyButton.setOnClickListener(this);
        }
    
        @Override
        public void onClick(View v) {
            Log.i("[Swof]", "Subscription item clicked: " + v);
            // The position is read at tap time, so it reflects moves since the last bind.
            iSubscriptionClickListener.onSubscriptionClickListener(v, getAdapterPosition());
        }
        
    }
    
}
