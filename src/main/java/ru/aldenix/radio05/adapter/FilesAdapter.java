/*
 * Binds a list of File objects to rows that show a cleaned file name and a play or pause icon, and
 * forwards taps and long presses on a row to an ItemClickListener. The icon is chosen from the
 * playback state and position held as static fields on FileFragment. It is only computed when a
 * row is bound, so a change to those fields appears once the rows are redrawn, for example through
 * notifyDataSetChanged.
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

import java.io.File;
import java.util.ArrayList;

import ru.aldenix.radio05.R;
import ru.aldenix.radio05.fragment.FileFragment;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.util.MainUtil;

public class FilesAdapter extends ArrayAdapter<File> {
    /**
     * This is the same list passed to the ArrayAdapter constructor, so getView indexes the
     * adapter's own backing list directly by position.
     */
    private final ArrayList<File> files;
    private final ItemClickListener itemClickListener;

    public FilesAdapter(Context context, ArrayList<File> objects, ItemClickListener itemClickListener) {
        super(context, R.layout.list_item_file, objects);
        this.files = objects;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // The two child views are looked up and cached in a ViewHolder tag only for a freshly
        // inflated row. Recycled rows reuse that tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_file, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title_tv = convertView.findViewById(R.id.title);
            viewHolder.playPauseIcon_iv = convertView.findViewById(R.id.play_pause_icon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final File file = files.get(position);

        viewHolder.title_tv.setText(MainUtil.cleanFilename(file.getName()));

        // Pause shows only on the row whose index equals FileFragment.currentPosition while the
        // player is STARTED. Every other row shows play, including the current row when it is
        // paused. The icon is set in both branches because a recycled row still carries the
        // previous row's image.
        if (FileFragment.state == AbstractPlayer.State.STARTED && FileFragment.currentPosition == position) {
            viewHolder.playPauseIcon_iv.setImageResource(R.drawable.ic_pause_white_32dp);
        } else {
            viewHolder.playPauseIcon_iv.setImageResource(R.drawable.ic_play_white_32dp);
        }

        // Listeners are replaced on every bind, so a recycled row reports the position it is bound
        // to now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is read from the list at click time, while the long-press handler uses
                // the File captured during binding.
                itemClickListener.onItemClick(v, files.get(position), position);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The listener's boolean tells Android whether the long press was consumed. When
                // it returns false, the ordinary click can also fire.
                return itemClickListener.onItemLongClick(v, file, position);
            }
        });

        return convertView;
    }

    public interface ItemClickListener {
        void onItemClick(View view, File file, int position);

        boolean onItemLongClick(View v, File file, int position);
    }

    private static class ViewHolder {
        TextView title_tv;
        ImageView playPauseIcon_iv;
    }
}
