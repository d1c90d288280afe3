package com.quarezo.passenger.NTUtilites

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * A TypefaceSpan that draws with a given Typeface (such as a bundled font) instead of a family
 * name. A null typeface leaves the text as it is.
 */
class CustomTypefaceSpan(family: String, private val newType: Typeface?) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        if (newType != null) ds.typeface = newType
    }

    override fun updateMeasureState(paint: TextPaint) {
        if (newType != null) paint.typeface = newType
    }
}
