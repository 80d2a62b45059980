/*
 * Shows workout history items as RecyclerView rows, each with a title, a line holding the date and
 * duration, and a month name. The click listener given to the constructor is passed to every
 * holder. A tap on a row's play button reports that row's adapter position back to the listener.
 */
package uk.co.veltebex.boogiebounce.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uk.co.veltebex.boogiebounce.R;
import uk.co.veltebex.boogiebounce.utils.Utils;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.HistoryViewHolder> {

    private List<HistoryModel> historyList;
    private Context context;
    private OnVideoListener mOnVideoListener;

    public interface OnVideoListener{
        void onVideoClick(int position);
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * duration shows the date together with the formatted time, not the duration alone.
         */
        TextView title, duration, month;
        ImageButton playButton;
        OnVideoListener onVideoListener;

        HistoryViewHolder(View itemView, OnVideoListener onVideoListener) {
            super(itemView);

            title  = itemView.findViewById(R.id.historyTitleTxtVw);
            duration  = itemView.findViewById(R.id.historyDateTxtVw);
            month = itemView.findViewById(R.id.historyMonthTxtvw);
            playButton = itemView.findViewById(R.id.historyPlayBtn);

            this.onVideoListener = onVideoListener;

            // Only the play button is clickable; a tap elsewhere on the row reports nothing.
            playButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) { onVideoListener.onVideoClick(getAdapterPosition()); }
    }

    public HistoryListAdapter(List<HistoryModel> historyList, Context context, OnVideoListener mOnVideoListener ){

        this.historyList = historyList;
        this.context = context;
        this.mOnVideoListener = mOnVideoListener;

    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_history_item,parent,false);
        return new HistoryViewHolder(v, mOnVideoListener);

    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {

        HistoryModel currentItem = historyList.get(position);

        int theColour = Utils.getAlphaColour(holder.itemView, 75);
        holder.itemView.setBackgroundColor(theColour);  //Set alpha colour

        holder.title.setText(currentItem.getTitle());

        // A timestamp longer than 10 characters is treated as a date followed by more text, and
        // its first 10 characters are shown as the date.
        if(currentItem.getCreated_at().length() > 10) {
            holder.duration.setText(currentItem.getCreated_at().substring(0, 10) + "      " + currentItem.getDuration());
            String itemDuration = currentItem.getCreated_at().substring(0,10) + "        ";
            if(currentItem.getDuration() > 0) {
                // Duration is in seconds: 125 gives 2 minutes and 5 seconds, shown as 02:05. Zero
                // or less shows 0 min.
                int minutes = currentItem.getDuration()/60;
                int seconds = currentItem.getDuration()%60;
                itemDuration = itemDuration + String.format("%02d:%02d",minutes,seconds);
            } else
                itemDuration = itemDuration + "0 min";
            holder.duration.setText(itemDuration);

            // The full timestamp is parsed by Utils.getDateFromString, and the month name is
            // always in English, such as March.
            Calendar cal = Utils.getDateFromString(currentItem.getCreated_at());
            String displayMonth = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);

            holder.month.setText(displayMonth);

        } else {
            // Holders are reused, so both fields are cleared here. Otherwise a short timestamp
            // would leave the previous row's text showing.
            holder.duration.setText("");
            holder.month.setText("");
        }

    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }
}
