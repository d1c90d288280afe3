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
class NTBoldTextView : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        setTypeface(ResourcesCompat.getFont(context, R.font.opensregular), Typeface.BOLD)
    }
}
