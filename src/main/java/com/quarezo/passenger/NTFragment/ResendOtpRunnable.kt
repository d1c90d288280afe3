/*
 * Runnable that sets the timer fragment's resendOTP text to 00:00.
 */
package com.quarezo.passenger.NTFragment

internal class ResendOtpRunnable(private val timer: HomeTimer) : Runnable {

    override fun run() {
        timer.fragment.resendOTP!!.text = "00:00"
    }
}
