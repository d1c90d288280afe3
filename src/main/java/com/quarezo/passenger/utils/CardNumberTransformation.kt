/*
 * Masks card numbers for display in a View: text of nine or more characters becomes four bullet
 * dots, a space and its last four characters, left-padded with zero characters. Shorter text is
 * returned unchanged, and focus changes do nothing.
 */
package com.quarezo.passenger.utils

import android.graphics.Rect
import android.text.method.TransformationMethod
import android.view.View
import java.util.Arrays

class CardNumberTransformation : TransformationMethod {

    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        var editedSource = source

        // Nine is the masked text's own length (four dots, space, four digits), so the padding
        // count is never negative; a 16-character number gives 7 zero characters.
        if (source.length >= 9) {
            editedSource = FOUR_DOTS + " " + source.subSequence(source.length - 4, source.length)
            // Pad the front so the transformed text keeps the source length
            val insertWildcards = CharArray(source.length - editedSource.length)
            Arrays.fill(insertWildcards, 0.toChar())
            editedSource = StringBuilder(editedSource).insert(0, insertWildcards).toString()
        }
        return editedSource
    }

    override fun onFocusChanged(
        view: View,
        sourceText: CharSequence,
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
    }

    companion object {
        private val FOUR_DOTS = "\u2022\u2022\u2022\u2022"
    }
}
