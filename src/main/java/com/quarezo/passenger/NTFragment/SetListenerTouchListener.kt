package com.quarezo.passenger.NTFragment

import android.view.MotionEvent
import android.view.View

/**
 * Touch listener that sets FragmentHome.touched and returns false, leaving the event unconsumed
 * for other handling.
 */
internal object SetListenerTouchListener : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        FragmentHome.touched = true
        return false
    }
}
