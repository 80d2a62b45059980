/*
 * Binds a list of RoutinesModel items into cards showing title, duration, category, thumbnail, and
 * favourite and download icons. Taps are forwarded, not handled: the thumbnail goes to
 * VideoInterface with the full model, the heart to FavouriteInterface and the download icon to
 * DownloadInterface. The adapter makes no network or storage calls; it only records the new
 * favourite value on the model. CarouselsAdapter builds one of these per carousel from each
 * CacheMenuRes's menu list.
 */
package uk.co.veltebex.boogiebounce.ui.routines;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.utils.Utils;

public class RoutinesAdapter extends RecyclerView.Adapter<RoutinesAdapter.RoutinesViewHolder> {


    private final Context context;

    /**
     * The list passed in is kept by reference, and the favourite listener writes back into its
     * items through setFavourite.
     */
    private final List<RoutinesModel> routines;

    private final VideoInterface videoInterface;
    private final FavouriteInterface favouriteInterface;
    private final DownloadInterface downloadInterface;


    public RoutinesAdapter(Context context, List<RoutinesModel> menus, VideoInterface videoInterface, FavouriteInterface favouriteInterface, DownloadInterface downloadInterface) {

        this.context = context;
        this.routines = menus;
        this.videoInterface = videoInterface;
        this.favouriteInterface = favouriteInterface;
        this.downloadInterface = downloadInterface;
    }

    @Override
    public RoutinesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_routines_item, parent, false);
        return new RoutinesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RoutinesViewHolder holder, int position) {

        RoutinesModel model = routines.get(position);

        holder.filename = model.getFilename();
        holder.routineId = model.getRoutineId();

        holder.title.setText(model.getTitle());

        // Convert to milliseconds
        int durationMillis = model.getDuration() * 1000;

        // Set favourites
        final int initialFavouriteStatus = model.getFavourite();

        // Any value above 0 shows the red heart, so a status of 2 looks the same as 1.
        if (initialFavouriteStatus>0) {
            holder.favourite.setImageResource(R.drawable.ic_favorite_red_24dp);
        } else {
            holder.favourite.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }

        // Set offline/download
        final int initialOfflineStatus = model.getOffline();

        // As with favourites, any positive offline value shows the purple download icon.
        if (initialOfflineStatus>0) {
            holder.offline.setImageResource(R.drawable.ic_font_download_purple_24dp);
        } else {
            holder.offline.setImageResource(R.drawable.ic_font_download_grey_24dp);
        }

        // The model duration is in seconds and was multiplied by 1000 above, e.g. 125 becomes
        // 125000 before formatting.
        holder.duration.setText(Utils.formatMillis(durationMillis));
        holder.category.setText(model.getCategory());

        // Loads through the adapter's context rather than the item view; the thumbnail URI is also
        // what videoClick receives.
        Glide.with(context)
                .load(model.getThumbnailUri())
                .into(holder.thumbnail);

        // Reads every field from the model at tap time, so offline and other values reflect
        // changes made since binding. The favourite and download listeners instead use the
        // statuses captured at bind.
        holder.thumbnail.setOnClickListener(view -> {
            videoInterface.videoClick(model.getThumbnailUri(), model.getRoutineId(), model.getOffline(),
                    model.getTitle(),model.getDescription(), model.getCategory(), model.getFilename(),
                    model.getVideoUri(), model.getDuration(), model.getSubscription(), model.getCategoryID(),
                    model);
        });

        holder.favourite.setOnClickListener(view -> {
            // A bind-time status of exactly 1 becomes 0; any other value, including 0 or 2,
            // becomes 1. The new value is stored on the model first, and the callback then
            // receives the bind-time status, not the new one.
            int status;

            // Toggle favourite status
            if (initialFavouriteStatus==1) {
                status = 0;
                Log.i("[Swof]", "New status (turn off): " + status);
            } else {
                status = 1;
                Log.i("[Swof]", "New status (turn on): " + status);
            }
            model.setFavourite(status);
            favouriteInterface.favouriteClick(model.getRoutineId(), initialFavouriteStatus);
        });

        holder.offline.setOnClickListener(view -> {
            // Passes the offline status captured at bind along with the model, so the receiver can
            // compare it with the model's current value.
            downloadInterface.downloadClick(model.getRoutineId(),initialOfflineStatus,model.getFilename(),
                    model.getVideoUri(),
                    model);
        });
    }

    @Override
    public int getItemCount() {
        return routines.size();
    }

    /**
     * The three interfaces are package-private, so only classes in this package can implement
     * them. positionId carries the routine id, not the adapter position.
     */
    interface VideoInterface {
        void videoClick(Uri thumbnail, int positionId, int offline_status, String title, String description, String category, String filename, Uri videoUri, int duration,
                        int subscription, int categoryId, RoutinesModel model);
    }

    interface FavouriteInterface {
        void favouriteClick(int positionId, int favourite_status);
    }

    interface DownloadInterface {
        void downloadClick(int positionId, int offline_status, String file, Uri videoUri, RoutinesModel model);
    }

    public static class RoutinesViewHolder extends RecyclerView.ViewHolder {

        TextView title, duration, category;
        ImageView thumbnail;
        ImageButton favourite, offline;
        /**
         * Copied from the model on each bind so the holder knows which routine its card shows.
         */
        int routineId;
        String filename;

        public RoutinesViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.routineListTitleTxtVw);
            duration = itemView.findViewById(R.id.routineListDurationTxtVw);
            category = itemView.findViewById(R.id.routineListCategoryTxtVw);
            thumbnail = itemView.findViewById(R.id.routineListThumbnailImgVw);
            favourite = itemView.findViewById(R.id.routineListFavouriteButton);
            offline = itemView.findViewById(R.id.routineListDownloadButton);
            filename = "";
        }
    }
}
