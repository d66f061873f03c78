/*
 * Stand-in for the ExoPlayer 1.x API: an HTTP source, read by media3's DefaultHttpDataSource.
 */
package com.google.android.exoplayer.upstream;

import java.util.function.Predicate;

public class DefaultHttpDataSource implements DataSource {

    private final String userAgent;

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
        this.userAgent = userAgent;
    }

    @Override
    public androidx.media3.datasource.DataSource.Factory media3Factory() {
        return new androidx.media3.datasource.DefaultHttpDataSource.Factory().setUserAgent(userAgent);
    }
}
