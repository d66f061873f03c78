/*
 * Shows the song search in the window's content view for the launching intent's "query" extra. The
 * fragment is added only on a fresh start, because a restored one is brought back by the fragment
 * manager.
 */
package ru.aldenix.radio05.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.aldenix.radio05.fragment.SongFragment;

/**
 * Music search for the "query" extra.
 */
public class SongActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SongFragment.newInstance(getIntent().getStringExtra("query")))
                    .commit();
        }
    }
}
