/*
 * Shows a list of carousels, one per CacheMenuRes: a subcategory title over a horizontal
 * RecyclerView of that entry's routines. The three click interfaces given to the constructor are
 * handed unchanged to every inner RoutinesAdapter, so taps in any carousel reach the same
 * listeners. setCacheMenuRes swaps in a new list and redraws every row.
 */
package uk.co.veltebex.boogiebounce.ui.routines;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import uk.co.veltebex.boogiebounce.R;

public class CarouselsAdapter extends RecyclerView.Adapter<CarouselsAdapter.MainMenuViewHolder> {

    private Context context;
    private List<CacheMenuRes> cacheMenuRes;

    private RoutinesAdapter.VideoInterface videoInterface;
    private RoutinesAdapter.FavouriteInterface favouriteInterface;
    private RoutinesAdapter.DownloadInterface downloadInterface;

    public CarouselsAdapter(Context context, List<CacheMenuRes> cacheMenuRes, RoutinesAdapter.VideoInterface videoInterface, RoutinesAdapter.FavouriteInterface favouriteInterface, RoutinesAdapter.DownloadInterface downloadInterface) {

        this.context = context;
        this.cacheMenuRes = cacheMenuRes;
        this.videoInterface = videoInterface;
        this.favouriteInterface = favouriteInterface;
        this.downloadInterface = downloadInterface;
    }

    @Override
    public MainMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_carousels_item, parent, false);
        return new MainMenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MainMenuViewHolder holder, int position) {

        CacheMenuRes menu = cacheMenuRes.get(position);
        holder.subcat.setText(menu.getSubCategoryName());

        // A new inner adapter and horizontal layout manager are built on every bind, so a recycled
        // holder always shows the routines of the row it is now bound to.
        RoutinesAdapter mainMenuItemsAdapter = new RoutinesAdapter(context, menu.getMenus(), videoInterface, favouriteInterface, downloadInterface);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.subMenuRecycler.setLayoutManager(layoutManager);
        // Keeps up to 20 off-screen routine cards per carousel ready to reattach without
        // rebinding, before they fall back to the shared recycled pool.
        holder.subMenuRecycler.setItemViewCacheSize(20);
        holder.subMenuRecycler.setAdapter(mainMenuItemsAdapter);


    }

    @Override
    public int getItemCount() {
        return cacheMenuRes.size();
    }

    /**
     * Stores the caller's list by reference rather than copying it, then rebinds all rows, since
     * item positions may have changed.
     */
    public void setCacheMenuRes(List<CacheMenuRes> cacheMenuRes) {
        this.cacheMenuRes = cacheMenuRes;
        notifyDataSetChanged();
    }

    public class MainMenuViewHolder extends RecyclerView.ViewHolder {

        private RecyclerView subMenuRecycler;
        private TextView subcat;

        public MainMenuViewHolder(View itemView) {
            super(itemView);

            subMenuRecycler = itemView.findViewById(R.id.routinesRecVw);
            subcat = itemView.findViewById(R.id.carouselTitleTxtVw);

        }
    }
}
