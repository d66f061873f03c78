/*
 * Static helpers each forward one call to an Android platform or widget API: reading autofill,
 * foreground and hyphenation values, passing autofill structures, setting popup transitions,
 * writing a display cutout mode or building a blend-mode color filter. No state is shared and
 * calls may come in any order. Each result is just what the wrapped call returns.
 */
package com.google.firebase

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.drawable.Drawable
import android.transition.Transition
import android.view.ViewStructure
import android.view.WindowManager
import android.view.autofill.AutofillId
import com.google.android.material.textfield.TextInputLayout
import com.yandex.div.core.util.SafePopupWindow
import com.yandex.div.internal.widget.EllipsizedTextView
import com.yandex.div.internal.widget.FrameContainerLayout

/**
 * Overloads named m are told apart only by their parameter types. The suffixed names separate
 * pairs whose parameters match exactly.
 */
object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(textInputLayout: TextInputLayout): AutofillId? = textInputLayout.getAutofillId();

    @JvmStatic
    fun m_3(frameContainerLayout: FrameContainerLayout): Drawable? = frameContainerLayout.getForeground();

    @JvmStatic
    fun m(frameContainerLayout: FrameContainerLayout): Int = frameContainerLayout.getForegroundGravity();

    @JvmStatic
    fun m(ellipsizedTextView: EllipsizedTextView): Int = ellipsizedTextView.getHyphenationFrequency();

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure, flags: Int) = textInputLayout.onProvideAutofillStructure(viewStructure, flags);

    @JvmStatic
    fun `m$1`(textInputLayout: TextInputLayout, viewStructure: ViewStructure, flags: Int) = textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);

    @JvmStatic
    fun m(safePopupWindow: SafePopupWindow, transition: Transition?) = safePopupWindow.setEnterTransition(transition);

    @JvmStatic
    fun `m$1`(safePopupWindow: SafePopupWindow, transition: Transition?) = safePopupWindow.setExitTransition(transition);

    @JvmStatic
    fun m(layoutParams: WindowManager.LayoutParams, flags: Int) {
        // Only the field is set here. Nothing changes on screen until these params are applied to
        // a window.
        layoutParams.layoutInDisplayCutoutMode = flags
    }

    @JvmStatic
    fun m(color: Int, mode: BlendMode): BlendModeColorFilter = BlendModeColorFilter(color, mode);
}
