/*
 * Renders Song rows with the song's full name, a play or pause icon and a download icon. The play
 * icon reflects the STARTED state and the current index held as static fields on SongFragment. The
 * play area and the download icon both call the same ClickListener method with the row index. The
 * listener therefore tells the two actions apart by the View it receives.
 */
package ru.aldenix.radio05.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.aldenix.radio05.R;
import ru.aldenix.radio05.fragment.SongFragment;
import ru.aldenix.radio05.model.Song;
import ru.aldenix.radio05.player.AbstractPlayer;

public class SongsAdapter extends ArrayAdapter<Song> {

    /**
     * This is the same list handed to ArrayAdapter, and getView reads songs from it by position.
     */
    private final ArrayList<Song> songsList;
    private final ClickListener clickListener;

    public SongsAdapter(Context context, ArrayList<Song> objects, ClickListener clickListener) {
        super(context, R.layout.list_item_song, objects);
        this.songsList = objects;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // Four child views are looked up only when a row is first inflated and are cached in the
        // tag for recycled rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_song, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.playPauseClickableContainer = convertView.findViewById(R.id.play_pause_clickable_container);
            viewHolder.title_tv = convertView.findViewById(R.id.song_row_title);
            viewHolder.playPauseIcon_iv = convertView.findViewById(R.id.song_play_pause_icon);
            viewHolder.downloadIcon_iv = convertView.findViewById(R.id.song_download_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Song song = songsList.get(position);
        viewHolder.title_tv.setText(song.getFullName());

        // Only the row at SongFragment.currentPosition shows pause, and only while playback is
        // STARTED. The icon is reset in both branches because recycled rows keep their previous
        // image.
        if (SongFragment.state == AbstractPlayer.State.STARTED && SongFragment.currentPosition == position) {
            viewHolder.playPauseIcon_iv.setImageResource(R.drawable.ic_pause_white_32dp);
        } else {
            viewHolder.playPauseIcon_iv.setImageResource(R.drawable.ic_play_white_32dp);
        }

        // Only the play container and the download icon are clickable; the row view itself gets no
        // listener here. Both listeners are rebound each time so they carry the current position.
        viewHolder.playPauseClickableContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, position);
            }
        });

        viewHolder.downloadIcon_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same callback as the play container. Here the View argument is the
                // download icon, which lets a receiver recognise a download request.
                clickListener.onItemClick(v, position);
            }
        });

        return convertView;
    }

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    private static class ViewHolder {
        ViewGroup playPauseClickableContainer;
        TextView title_tv;
        ImageView playPauseIcon_iv;
        ImageView downloadIcon_iv;
    }
}
