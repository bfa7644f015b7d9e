/*
 * Each overload of m either constructs a framework object from its arguments or casts a value, and
 * @JvmStatic lets Java callers reach them as plain static methods; the overloads hold no state and
 * are told apart only by parameter types.
 */
package androidx.core.util

import android.graphics.Rect
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.DisplayCutout
import android.view.View
import android.view.WindowInsets

/** Wrappers around framework constructors and casts that need newer API levels. */
object HalfKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(textPaint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(textPaint)
    }

    @JvmStatic
    fun m(rect: Rect, list: List<Rect>): DisplayCutout {
        return DisplayCutout(rect, list)
    }

    @JvmStatic
    fun m(obj: Any?): View.OnUnhandledKeyEventListener? {
        // A null argument returns null, while a non-null value of any other type throws
        // ClassCastException.
        return obj as View.OnUnhandledKeyEventListener?
    }

    @JvmStatic
    fun m(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }

    @JvmStatic
    fun m(windowInsets: WindowInsets): WindowInsets.Builder {
        return WindowInsets.Builder(windowInsets)
    }
}
