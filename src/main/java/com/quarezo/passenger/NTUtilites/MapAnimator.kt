package com.quarezo.passenger.NTUtilites

import android.animation.Animator

/**
 * The one animator of the route drawn on the home map; stopAnim cancels the route animation
 * that is running, if any.
 */
class MapAnimator private constructor() {
    private var routeAnimator: Animator? = null

    fun stopAnim() {
        routeAnimator?.cancel()
        routeAnimator = null
    }

    companion object {
        private val instance = MapAnimator()

        @JvmStatic
        fun getInstance(): MapAnimator = instance
    }
}
