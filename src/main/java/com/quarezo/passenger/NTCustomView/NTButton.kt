/*
 * Applies the font in init, which runs after the AppCompatButton constructor has read the XML
 * attributes, so this typeface replaces any the layout set.
 */
package com.quarezo.passenger.NTCustomView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import com.quarezo.passenger.R

/**
 * The app's button, in the app font (R.font.opensregular).
 */
class NTButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.opensregular)
    }
}
