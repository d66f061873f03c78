/*
 * Stand-in for the ExoPlayer 1.x API: media3 allocates its own buffers, so this holds only the size.
 */
package com.google.android.exoplayer.upstream;

public class DefaultAllocator {

    public final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
