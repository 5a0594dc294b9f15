/*
 * One-method callback handed a ready Typeface; FontRequestHolder keeps an optional one.
 */
package common

import android.graphics.Typeface

interface FontCallback {
    fun onTypefaceReady(typeface: Typeface)
}
