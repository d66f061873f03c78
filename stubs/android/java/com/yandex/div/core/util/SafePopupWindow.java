/*
 * Stand-in for DivKit, which Maven Central does not serve: only what the Kotlin helpers name.
 */
package com.yandex.div.core.util;

import android.widget.PopupWindow;

public class SafePopupWindow extends PopupWindow {
}
