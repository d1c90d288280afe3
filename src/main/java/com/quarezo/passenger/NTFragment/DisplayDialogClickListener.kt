/*
 * A stateless click handler that closes its dialog whichever button was pressed.
 */
package com.quarezo.passenger.NTFragment

import android.content.DialogInterface

internal object DisplayDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
