/*
 * Binds a list of UserSubscriptionModel items to RecyclerView rows, one
 * layout_user_subscription_item per item. onCreateViewHolder inflates a row, and its holder looks
 * up the name and end-date TextViews once. onBindViewHolder then fills them from the item at the
 * given position, and getItemCount sets the range of positions the RecyclerView asks for.
 */
package uk.co.veltebex.boogiebounce.Subscriptions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.co.veltebex.boogiebounce.R;

public class UserSubscriptionListAdapter extends RecyclerView.Adapter<UserSubscriptionListAdapter.UserSubscriptionsViewHolder> {

    private final List<UserSubscriptionModel> userSubscriptionsList;
    private final Context context;

    static class UserSubscriptionsViewHolder extends RecyclerView.ViewHolder{

        /**
         * Set from the bound item's subscription ID on each bind, so it follows the row when the
         * holder is reused.
         */
        int subID;
        int userID;
        TextView userSubName;
        TextView userSubEndDate;

        UserSubscriptionsViewHolder(View itemView) {
            super(itemView);
            userSubName  = itemView.findViewById(R.id.userSubNameTxtVw);
            userSubEndDate  = itemView.findViewById(R.id.userSubEndDateTxtVw);
        }
    }

    public UserSubscriptionListAdapter(List<UserSubscriptionModel> expiredSubscriptionsList, Context context){

        // The caller's list is kept by reference, not copied.
        this.userSubscriptionsList = expiredSubscriptionsList;
        this.context = context;

    }

    @NonNull
    @Override
    public UserSubscriptionsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_subscription_item,parent,false);
        return new UserSubscriptionsViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull UserSubscriptionsViewHolder holder, int position) {

        UserSubscriptionModel currentItem = userSubscriptionsList.get(position);
        holder.userSubName.setText(currentItem.getSubscriptionName());
        holder.userSubEndDate.setText(currentItem.getSubscriptionEndDate());
        holder.subID = currentItem.getSubscriptionID();

    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows, so onBindViewHolder is never called.
        return userSubscriptionsList.size();
    }
}
