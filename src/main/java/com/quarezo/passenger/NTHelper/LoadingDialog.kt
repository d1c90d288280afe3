package com.quarezo.passenger.NTHelper

import android.app.Activity
import android.app.Dialog
import android.view.Window
import android.widget.ProgressBar

/**
 * A plain spinner shown while a request runs. The user cannot dismiss it; the caller hides it.
 */
class LoadingDialog(activity: Activity) {
    private val dialog = Dialog(activity)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(activity))
        dialog.setCancelable(false)
    }

    val isShowing: Boolean
        get() = dialog.isShowing

    fun showDialog() {
        dialog.show()
    }

    fun hideDialog() {
        dialog.dismiss()
    }
}
