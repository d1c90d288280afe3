package com.quarezo.passenger.NTFragment

import com.quarezo.passenger.NTAdapter.UpcoimingAdapter
import com.quarezo.passenger.R
import org.json.JSONArray

/**
 * Lists the passenger's trips. Cancelling a trip is handled by UpcoimingAdapter.
 */
class FragmentHistory : FragmentListAddress() {
    override val layout = R.layout.fragment_history
    override val url = "https://demo.taxiapp.example/api/user/trips"

    override fun show(response: JSONArray) {
        recyclerView!!.adapter = UpcoimingAdapter(requireActivity(), response)
    }
}
