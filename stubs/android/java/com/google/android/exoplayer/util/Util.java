/*
 * Stand-in for the ExoPlayer 1.x API: the user agent the HTTP source sends, as media3 builds it.
 */
package com.google.android.exoplayer.util;

import android.content.Context;

public final class Util {

    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        return androidx.media3.common.util.Util.getUserAgent(context, applicationName);
    }
}
