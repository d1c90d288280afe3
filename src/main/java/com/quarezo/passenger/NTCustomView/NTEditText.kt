package com.quarezo.passenger.NTCustomView

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import com.quarezo.passenger.R

/**
 * The app's edit text, in the app font (R.font.opensregular).
 */
class NTEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    init {
        typeface = ResourcesCompat.getFont(context, R.font.opensregular)
    }
}
