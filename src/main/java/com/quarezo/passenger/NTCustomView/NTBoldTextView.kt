package com.quarezo.passenger.NTCustomView

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.quarezo.passenger.R

/**
 * The app's bold text view: the app font (R.font.opensregular) in bold.
 */
class NTBoldTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        setTypeface(ResourcesCompat.getFont(context, R.font.opensregular), Typeface.BOLD)
    }
}
