package com.quarezo.passenger.NTUtilites

/**
 * The one animator of the route on the home map. The home screen draws markers and no route, so
 * stopAnim has no animation to stop.
 */
class MapAnimator private constructor() {

    fun stopAnim() {
    }

    companion object {
        private val instance = MapAnimator()

        @JvmStatic
        fun getInstance(): MapAnimator = instance
    }
}
