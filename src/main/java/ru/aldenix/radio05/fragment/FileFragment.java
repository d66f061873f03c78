/*
 * Lists the files of the app's files directory, newest first, and plays the tapped one through a
 * player built by PlayerFactory. The fragment is both the adapter's listener and the player's
 * listener. A tap calls play, which stops the radio, sets the source and prepares asynchronously
 * behind a progress dialog. onPrepared starts playback, onStateChanged redraws rows and sets the
 * keep-screen-on flag, and onEnded moves on to the next file. A long press opens a menu to copy,
 * share, search for or delete the file. The playing index and player state are static, so they are
 * visible outside the instance.
 */
package ru.aldenix.radio05.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import ru.aldenix.radio05.R;
import ru.aldenix.radio05.adapter.FilesAdapter;
import ru.aldenix.radio05.player.AbstractPlayer;
import ru.aldenix.radio05.player.PlayerFactory;
import ru.aldenix.radio05.util.AnalyticUtil;
import ru.aldenix.radio05.util.MainUtil;
import ru.aldenix.radio05.util.PermissionUtil;

public class FileFragment extends Fragment implements FilesAdapter.ItemClickListener, SwipeRefreshLayout.OnRefreshListener, AbstractPlayer.onErrorListener, AbstractPlayer.onPreparedListener, AbstractPlayer.onStateChangeListener, AbstractPlayer.onEndedListener {
    /**
     * Tag for the permission request, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_CODE = 77;
    /**
     * Index in filesList of the file being played, or -1 for none; onDestroy resets it.
     */
    public static int currentPosition = -1;
    /**
     * Last state the player reported, written in onStateChanged.
     */
    public static AbstractPlayer.State state;
    private SwipeRefreshLayout refreshLayout;
    private ListView filesListView;
    private TextView emptyTextView;
    private FilesAdapter adapter;
    /**
     * The adapter gets this same list object, so loadFiles and deleteFile change it in place and
     * then notify the adapter instead of replacing it.
     */
    private ArrayList<File> filesList = new ArrayList<>();
    private AbstractPlayer player;
    /**
     * Non-null only while a loading dialog exists.
     */
    private ProgressDialog pdialog;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file, container, false);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        filesListView = view.findViewById(R.id.files_list_view);
        emptyTextView = view.findViewById(android.R.id.empty);
        // The list shows this text view whenever the adapter has no rows.
        filesListView.setEmptyView(emptyTextView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout.setOnRefreshListener(this);
        adapter = new FilesAdapter(requireContext(), filesList, this);
        filesListView.setAdapter(adapter);

        // Request for external storage permission if needed
        if (getContext() != null && !PermissionUtil.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The answer arrives in onRequestPermissionsResult, which reloads the list on grant;
            // until then the empty view asks the user to grant access.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_CODE);
            emptyTextView.setText(R.string.grant_permission_to_list_files);
        }

        loadFiles();
        // A view made again for the same fragment keeps its player.
        if (player == null) {
            initPlayer();
        }
    }

    public void onDestroy() {
        releasePlayer();
        showProgress(false);
        // The next fragment starts with a new player, so no file of this one stays current.
        currentPosition = -1;
        super.onDestroy();
    }

    private void loadFiles() {
        if (getContext() == null) {
            return;
        }
        refreshLayout.setRefreshing(true);
        File file = new File(MainUtil.getFilesDir(getContext()));
        final File[] files = file.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; the old list
        // is then kept and only the spinner is stopped.
        if (files == null) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // Clearing and refilling keeps the instance the adapter holds.
        filesList.clear();
        filesList.addAll(Arrays.asList(files));

        // Sort files, newest first
        Collections.sort(filesList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Larger lastModified sorts first: for times 200 and 100, compare(file100,
                // file200) returns 1, so the 200 file comes first. Comparing avoids cutting a long
                // difference down to an int.
                if (f1.lastModified() == f2.lastModified()) {
                    return 0;
                }
                return f1.lastModified() < f2.lastModified() ? 1 : -1;
            }
        });

        refreshLayout.setRefreshing(false);
        updateFileList();
    }

    private void play(File file) {
        // Init new player if needed
        if (player == null) {
            initPlayer();
        }

        // Stopping, which also closes any open dialog, and resetting return the player to a state
        // where a new source can be set.
        stopPlayer();
        player.reset();

        // Stop radio player, prevent playing both at the same time
        MainUtil.stopRadio(getContext());
        // Redraws rows so the currentPosition set by the caller shows before loading starts.
        updateFileList();

        try {
            player.setDataSource(Uri.fromFile(file));
            player.prepareAsync();
            showProgress(true);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the position is cleared and onError closes the dialog and shows the
            // toast.
            currentPosition = -1;
            onError(player);
        }
    }

    private void initPlayer() {
        // Every callback of the new player is routed to this fragment.
        player = PlayerFactory.make(getContext());
        player.init();
        player.setOnStateChangeListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnEndedListener(this);
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        // A failing stop or release is ignored so the field is still cleared; play creates a new
        // player on its next call.
        try {
            player.stop();
            player.release();
        } catch (Exception ignored) {
        }
        player = null;
    }

    private void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
        }
        showProgress(false);
    }

    /**
     * With false it dismisses and forgets the dialog; with true it builds a new dialog whose
     * Cancel button stops the player.
     */
    private void showProgress(boolean show) {
        if (getActivity() == null) {
            return;
        }
        if (!show) {
            if (pdialog != null) {
                pdialog.dismiss();
                pdialog = null;
            }
            return;
        }
        pdialog = new ProgressDialog(getContext());
        pdialog.setMessage(getString(R.string.loading));
        // Back and outside taps do not close it, so the Cancel button or a later
        // showProgress(false) must.
        pdialog.setCancelable(false);
        pdialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopPlayer();
            }
        });

        // The dialog is shown only while the activity is not finishing, because a dialog cannot be
        // shown in a window that is going away.
        if (getActivity() != null && !getActivity().isFinishing()) {
            pdialog.show();
        }
    }

    public void onRefresh() {
        loadFiles();
    }

    @Override
    public void onItemClick(View v, final File file, int position) {
        itemAtPositionSelected(position);
    }

    /**
     * Tapping the current row toggles play and pause instead of restarting. Any other index
     * becomes current and is played; an out-of-range index makes get throw, so the position goes
     * back to -1 and playback stops.
     */
    private void itemAtPositionSelected(int position) {
        if (position == currentPosition) {
            player.togglePlayPause();
            return;
        }

        try {
            currentPosition = position;
            play(filesList.get(position));
        } catch (Exception e) {
            currentPosition = -1;
            stopPlayer();
        }
    }

    @Override
    public boolean onItemLongClick(View v, final File file, int position) {
        if (getContext() == null) {
            return false;
        }
        // The menu is rebuilt on each long press, and every item's listener captures the pressed
        // file.
        PopupMenu menu = new PopupMenu(getContext(), v);
        menu.getMenu().add(R.string.copy_name).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MainUtil.copyText(getContext(), "", file.getName());
                return true;
            }
        });
        menu.getMenu().add(R.string.share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AnalyticUtil.shareEvent(getContext(), "file", file.getName());
                MainUtil.shareFile(getContext(), file);
                return true;
            }
        });
        menu.getMenu().add(R.string.search_on_youtube).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MainUtil.searchOnYoutube(getContext(), MainUtil.cleanFilename(file.getName()));
                return true;
            }
        });
        menu.getMenu().add(R.string.search_on_yandex_music).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MainUtil.searchOnYandexMusic(getContext(), MainUtil.cleanFilename(file.getName()));
                return true;
            }
        });
        menu.getMenu().add(R.string.search_on_google_play_music).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                MainUtil.searchOnGooglePlayMusic(getContext(), MainUtil.cleanFilename(file.getName()));
                return true;
            }
        });
        menu.getMenu().add(R.string.delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                deleteFile(file);
                return true;
            }
        });
        menu.show();
        return true;
    }

    private void deleteFile(File file) {
        if (!file.delete()) {
            MainUtil.showToast(getContext(), getString(R.string.error, 432873), false);
            return;
        }

        // The index is looked up after deleting, since File.equals compares paths and does not
        // need the file to exist.
        int deletedIndex = filesList.indexOf(file);
        if (deletedIndex != -1) {
            // Keeps currentPosition pointing at the same file: deleting the playing row stops it,
            // and deleting a row above it shifts it up, so with 3 playing and row 1 deleted it
            // becomes 2.
            if (deletedIndex == currentPosition) {
                // Stop deleted file
                currentPosition = -1;
                stopPlayer();
            } else if (deletedIndex < currentPosition & currentPosition != 0) {
                currentPosition--;
            }

            filesList.remove(deletedIndex);
            updateFileList();
        }
    }

    private void updateFileList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(AbstractPlayer player) {
        showProgress(false);
        MainUtil.showToast(getContext(), getString(R.string.error, 5431232), true);
    }

    @Override
    public void onPrepared(AbstractPlayer player) {
        showProgress(false);
        // Uses the fragment's own player field rather than the argument.
        this.player.play();
    }

    @Override
    public void onStateChanged(AbstractPlayer.State state) {
        // Stored in the static field so code outside the instance can read it.
        FileFragment.state = state;

        // Update list state at specific player states
        if (state == AbstractPlayer.State.STARTED || state == AbstractPlayer.State.STOPPED || state == AbstractPlayer.State.PAUSED) {
            updateFileList();

            // Prevent screen from sleeping if file is playing
            if (getView() != null) {
                // The screen stays on only while playback is started and is released on stop or
                // pause.
                getView().setKeepScreenOn(state == AbstractPlayer.State.STARTED);
            }
        }
    }

    @Override
    public void onEnded(AbstractPlayer player) {
        // Wraps at the last row: with 5 files, ending at index 4 sets -1, so index 0 plays next.
        // The player is released first, so play builds a new one. With an empty list, index 0
        // throws inside itemAtPositionSelected and playback stops.
        if (currentPosition >= filesList.size() - 1) {
            currentPosition = -1;
        }
        releasePlayer();
        itemAtPositionSelected(currentPosition + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_CODE) {
            // An empty result array, which occurs when the request is interrupted, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                emptyTextView.setText(R.string.empty_files);
                loadFiles();
            } else {
                MainUtil.showToast(getContext(), R.string.grant_permission_to_list_files, false);
                refreshLayout.setRefreshing(false);
            }
        }
    }
}
