/*
 * Drives a RecyclerView of radio stations. setStations swaps in a list and redraws every row. Each
 * row shows the station name, a favorite mark, a background for offline or selected state, and a
 * play or pause icon. Selection and playback state are read from static fields on RadioFragment at
 * bind time. Taps pass only the row index to the listener set through setOnItemClickListener,
 * which can map it back to a station with getItem.
 */
package ru.aldenix.radio05.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.aldenix.radio05.R;
import ru.aldenix.radio05.db.entity.Station;
import ru.aldenix.radio05.fragment.RadioFragment;
import ru.aldenix.radio05.player.AbstractPlayer;

public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.ViewHolder> {

    private OnItemClickListener onItemClickListener;

    /**
     * Stays null until setStations is first called. Until then getItemCount reports 0, so
     * RecyclerView binds no rows.
     */
    private List<Station> stations;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.list_item_radio, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        if (stations == null) {
            return;
        }

        final Station station = stations.get(position);

        holder.itemView.setOnClickListener(v -> onItemClickListener.onItemClick(position));

        holder.favorite.setVisibility(station.isFavorite() ? View.VISIBLE : View.GONE);

        // Offline takes precedence: an offline station stays dark gray even at
        // RadioFragment.position. Otherwise the selected row gets the light primary color and the
        // rest are white. For example, with position 2 selected and online the row is
        // colorPrimaryLight; if that station is offline it is darker_gray.
        int backgroundColor;
        if (station.isOffline()) {
            backgroundColor = android.R.color.darker_gray;
        } else {
            backgroundColor =
                RadioFragment.position == position ?
                    R.color.colorPrimaryLight :
                    android.R.color.white;
        }

        holder.itemView.setBackgroundResource(backgroundColor);
        // Pause appears only on the selected row while playback is STARTED. The icon is set in
        // both branches so a reused holder drops the previous station's icon.
        if (RadioFragment.state == AbstractPlayer.State.STARTED &&
            RadioFragment.position == position) {
            holder.state.setImageResource(R.drawable.ic_pause_black_32dp);
        } else {
            holder.state.setImageResource(R.drawable.ic_play_black_32dp);
        }

        holder.title.setText(station.getName());
    }

    public void setStations(List<Station> stations) {
        this.stations = stations;
        // notifyDataSetChanged rebinds every visible row, because no per-item differences are
        // computed.
        this.notifyDataSetChanged();
    }

    public List<Station> getStations() {
        // An unset adapter yields a new empty list instead of null. In that case getItem and
        // getItemId throw IndexOutOfBoundsException rather than NullPointerException.
        return stations == null ? new ArrayList<>(0) : stations;
    }

    public Station getItem(int position) {
        return getStations().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the station's database id as the item id. RecyclerView relies on it as a stable id
        // only when stable ids are enabled.
        return getStations().get(position).getId();
    }

    @Override
    public int getItemCount() {
        return stations == null ? 0 : stations.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;
        final ImageView favorite;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.radio_row_title);
            state = v.findViewById(R.id.radio_row_state);
            favorite = v.findViewById(R.id.radio_row_favorite);
        }
    }
}
