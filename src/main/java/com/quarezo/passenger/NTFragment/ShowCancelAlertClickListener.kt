package com.quarezo.passenger.NTFragment

import android.app.AlertDialog
import android.view.View

/**
 * Click listener that dismisses the android.app AlertDialog it was given, and does nothing else.
 */
internal class ShowCancelAlertClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        alertDialog.dismiss()
    }
}
