/*
 * Stand-in for the ExoPlayer 1.x API: the address of the data to read.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
