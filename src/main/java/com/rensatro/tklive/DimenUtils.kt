/*
 * Converts dp to pixels through SizeUtils and routes event-bus replies to success or failure
 * callbacks. The top-level functions and Int.dp forms below all delegate to this object, so every
 * form gives the same result.
 */
package com.rensatro.tklive

import com.blankj.utilcode.util.SizeUtils
import com.landalin.xlib.eventbus.EventMessage
import com.rensatro.tklive.util.AppUtils

/** dp conversion and the common handling of event-bus request replies. */
object DimenUtils {
    @JvmStatic
    fun dp(value: Int): Int = SizeUtils.dp2px(value.toFloat())

    @JvmStatic
    fun dp2px(value: Int): Int = dp(value)

    @JvmStatic
    fun dpToPx(value: Int): Int = dp(value)

    /**
     * Takes a Float, so a fractional dp such as 0.5f converts without first being cut to an Int.
     */
    @JvmStatic
    fun dpToPxFloat(value: Float): Int = SizeUtils.dp2px(value)

    /** Runs [onSuccess] when the event's request succeeded; otherwise shows its error and runs [onFailed]. */
    @JvmStatic
    fun handleEvent(event: EventMessage, onSuccess: () -> Unit, onFailed: () -> Unit) {
        if (event.isSuccess) {
            onSuccess()
        } else {
            AppUtils.showErrorToast(event)
            onFailed()
        }
    }

    /**
     * Overloads without onFailed pass an empty lambda, so a failed reply still shows its error
     * toast.
     */
    @JvmStatic
    fun handleEvent(event: EventMessage, onSuccess: () -> Unit) = handleEvent(event, onSuccess) {}

    @JvmStatic
    fun handleSuccess(event: EventMessage, onSuccess: () -> Unit) = handleEvent(event, onSuccess) {}

    @JvmStatic
    fun handleLoadResult(event: EventMessage, onSuccess: () -> Unit, onFailed: () -> Unit) =
        handleEvent(event, onSuccess, onFailed)

    /** Runs [block] with both values when neither is null. */
    inline fun <A, B> ifNotNull(a: A?, b: B?, block: (A, B) -> Unit) {
        if (a != null && b != null) block(a, b)
    }
}

fun dp(value: Int): Int = DimenUtils.dp(value)

/**
 * The top-level dp(Int) and this extension would both compile to a static dp(int) in the same file
 * class. JvmName renames this one to dpOf so the two don't clash.
 */
@JvmName("dpOf")
fun Int.dp(): Int = DimenUtils.dp(this)

val Int.dp: Int get() = DimenUtils.dp(this)

inline fun <A, B> ifNotNull(a: A?, b: B?, block: (A, B) -> Unit) = DimenUtils.ifNotNull(a, b, block)

inline fun <A, B> bindCommodity(view: A?, commodity: B?, block: (A, B) -> Unit) = DimenUtils.ifNotNull(view, commodity, block)

fun handleEventSafely(event: EventMessage, onSuccess: () -> Unit) = DimenUtils.handleSuccess(event, onSuccess)
