/*
 * Stand-in for the ExoPlayer 1.x API: a local file, read by media3's FileDataSource.
 */
package com.google.android.exoplayer.upstream;

public class FileDataSource implements DataSource {

    @Override
    public androidx.media3.datasource.DataSource.Factory media3Factory() {
        return new androidx.media3.datasource.FileDataSource.Factory();
    }
}
