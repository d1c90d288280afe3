package com.quarezo.passenger.NTFragment

import android.view.View
import androidx.appcompat.app.AlertDialog

/**
 * Click listener that dismisses the given androidx AlertDialog, and does nothing else.
 */
internal class ShowCustomAlertClickListener(private val alertDialog: AlertDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        alertDialog.dismiss()
    }
}
