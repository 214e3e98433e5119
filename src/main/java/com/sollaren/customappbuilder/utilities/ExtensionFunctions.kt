/*
 * Extension helpers for showing or hiding the action bar, formatting a locale as a culture code,
 * and converting between an Int and four big-endian bytes. Plain-call wrappers are included for
 * callers that cannot use extension syntax.
 */
package com.sollaren.customappbuilder.utilities

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import java.util.Locale

fun Fragment.hideActionBar(activity: FragmentActivity) {
    if (activity is AppCompatActivity) activity.supportActionBar?.hide()
}

fun Fragment.showActionBar(activity: FragmentActivity) {
    if (activity is AppCompatActivity) activity.supportActionBar?.show()
}

fun ByteArray.toInt(): Int {
    // Reads bytes 0 to 3 as big-endian, and arrays shorter than four bytes throw. Masking with
    // 0xFF stops sign extension, so [0x00,0x00,0x01,0xFF] gives 511, not 255.
    return ((this[0].toInt() and 0xFF) shl 24) +
            ((this[1].toInt() and 0xFF) shl 16) +
            ((this[2].toInt() and 0xFF) shl 8) +
            (this[3].toInt() and 0xFF)
}

fun Locale.getCultureCode(): String {
    return String.format(Locale.US, "%s-%s", this.language, this.country)
}

fun Int.toByteArray(): ByteArray {
    val result = ByteArray(4)

    // This is the inverse of ByteArray.toInt(): 511 becomes [0, 0, 1, -1].
    result[0] = (this.ushr(24) and 0xFF).toByte()
    result[1] = (this.ushr(16) and 0xFF).toByte()
    result[2] = (this.ushr(8) and 0xFF).toByte()
    result[3] = (this.ushr(0) and 0xFF).toByte()

    return result
}

/**
 * Plain-call forms of the functions above, for callers that pass the receiver as the first
 * argument. Nothing is done without an activity.
 */
@JvmName("hideActionBarOf")
fun hideActionBar(fragment: Fragment, activity: FragmentActivity?) {
    activity?.let { fragment.hideActionBar(it) }
}

@JvmName("showActionBarOf")
fun showActionBar(fragment: Fragment, activity: FragmentActivity?) {
    activity?.let { fragment.showActionBar(it) }
}

@JvmName("getCultureCodeOf")
fun getCultureCode(locale: Locale): String = locale.getCultureCode()
