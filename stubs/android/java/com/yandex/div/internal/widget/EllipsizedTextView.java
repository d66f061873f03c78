/*
 * Stand-in for DivKit, which Maven Central does not serve: only what the Kotlin helpers name.
 */
package com.yandex.div.internal.widget;

import android.content.Context;
import android.widget.TextView;

public class EllipsizedTextView extends TextView {
    public EllipsizedTextView(Context context) {
        super(context);
    }
}
