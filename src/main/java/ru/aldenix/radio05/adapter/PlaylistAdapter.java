/*
 * Shows PlaylistItem entries as rows with a song name and, when one is present, a station name.
 * Row taps are reported to an ItemClickListener along with the item and its index. Items are read
 * from ArrayAdapter's own storage through getItem. Each row's two TextViews are looked up once and
 * kept in a ViewHolder tag.
 */
package ru.aldenix.radio05.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.aldenix.radio05.R;
import ru.aldenix.radio05.model.PlaylistItem;

public class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
    private ItemClickListener itemClickListener;

    public PlaylistAdapter(Context context, ArrayList<PlaylistItem> items, ItemClickListener itemClickListener) {
        super(context, R.layout.list_item_playlist, items);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // getItem reads from the list given to the super constructor. The null check below skips
        // binding if that list holds a null entry.
        final PlaylistItem playlistItem = getItem(position);
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_playlist, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (playlistItem != null) {
            holder.songNameTv.setText(playlistItem.getSongName());
            // TextUtils.isEmpty treats both null and empty text as missing, so the station line is
            // set to GONE and takes no space. VISIBLE is set back explicitly because a recycled
            // row may have been hidden for a previous item.
            if (TextUtils.isEmpty(playlistItem.getStationName())) {
                holder.stationNameTv.setVisibility(View.GONE);
            } else {
                holder.stationNameTv.setVisibility(View.VISIBLE);
                holder.stationNameTv.setText(playlistItem.getStationName());
            }

            // The listener captures this bind's item and position, so it is replaced each time a
            // recycled row is rebound.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(v, playlistItem, position);
                }
            });
        }

        return convertView;
    }

    public interface ItemClickListener {
        void onItemClick(View view, PlaylistItem playlistItem, int position);
    }

    private static class ViewHolder {
        TextView songNameTv;
        TextView stationNameTv;

        ViewHolder(View convertView) {
            songNameTv = convertView.findViewById(R.id.playlist_row_song_name);
            stationNameTv = convertView.findViewById(R.id.playlist_row_station_name);
        }
    }
}
