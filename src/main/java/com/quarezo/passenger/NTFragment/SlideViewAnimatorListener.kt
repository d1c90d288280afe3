package com.quarezo.passenger.NTFragment

import android.animation.ValueAnimator
import android.view.View

/**
 * Animator listener that writes each animated value into the view's height and requests a layout,
 * so the view resizes every frame. The animator must produce Int values, otherwise the cast throws
 * ClassCastException.
 */
internal class SlideViewAnimatorListener(private val view: View) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val layoutParams = view.layoutParams
        layoutParams.height = animation.animatedValue as Int
        view.requestLayout()
    }
}
