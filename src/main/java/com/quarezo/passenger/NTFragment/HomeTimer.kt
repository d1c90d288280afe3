package com.quarezo.passenger.NTFragment

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import java.util.Locale

/**
 * Counts down in the ride panel's resend label as mm:ss, once a second; at the end
 * ResendOtpRunnable shows 00:00.
 */
internal class HomeTimer(val fragment: FragmentHome, millisInFuture: Long) : CountDownTimer(millisInFuture, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        val seconds = millisUntilFinished / 1000
        fragment.resendOTP!!.text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    override fun onFinish() {
        Handler(Looper.getMainLooper()).post(ResendOtpRunnable(this))
    }
}
