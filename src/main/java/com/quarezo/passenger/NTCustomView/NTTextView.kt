package com.quarezo.passenger.NTCustomView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.quarezo.passenger.R

/**
 * The app's text view, in the app font (R.font.opensregular).
 */
class NTTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.opensregular)
    }
}
