package com.quarezo.passenger.NTFragment

import android.widget.CompoundButton

/**
 * Checked-change listener whose callback is empty, so toggling the button triggers nothing here.
 */
internal object SetCategoryChipsListener : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
    }
}
