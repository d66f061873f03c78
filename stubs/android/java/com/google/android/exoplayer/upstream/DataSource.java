/*
 * Stand-in for the ExoPlayer 1.x API: a source of media data, read through media3's data sources.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    /** The media3 factory that reads what this source reads. */
    androidx.media3.datasource.DataSource.Factory media3Factory();

    /** Opens the data once to check that it can be read, and gives its length. */
    default long open(DataSpec dataSpec) throws IOException {
        androidx.media3.datasource.DataSource source = media3Factory().createDataSource();
        try {
            return source.open(new androidx.media3.datasource.DataSpec(dataSpec.uri));
        } finally {
            source.close();
        }
    }
}
