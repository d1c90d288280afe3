/*
 * On a tap in the place list, hides the list and passes the place id, description and address to
 * the fragment reached through the response listener.
 */
package com.quarezo.passenger.NTFragment

import android.view.View
import com.quarezo.passenger.NTAdapter.PlaceSearchAdapter

internal class GetPlacesClickListener(private val responseListener: GetPlacesResponseListener) : PlaceSearchAdapter.PlacesClickListener {
    override fun onBtnClick(PLACE_ID: String, desc: String?, address: String) {
        responseListener.fragment.search_place_recyclerView!!.visibility = View.GONE
        responseListener.fragment.getPlacesFetched(PLACE_ID, desc, address)
    }
}
