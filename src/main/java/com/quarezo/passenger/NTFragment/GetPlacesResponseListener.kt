/*
 * Turns a JSON reply holding a predictions array into the fragment's place list. With entries, it
 * installs a LinearLayoutManager and a new PlaceSearchAdapter on search_place_recyclerView and
 * stores the adapter on the fragment as placesearchAdapter. With none, it hides the view. The
 * adapter gets a GetPlacesClickListener that wraps this listener, so a tap reaches the fragment
 * through its public fragment field.
 */
package com.quarezo.passenger.NTFragment

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.Response
import com.quarezo.passenger.NTAdapter.PlaceSearchAdapter
import com.quarezo.passenger.NTUtilites.Utilities
import org.json.JSONObject

internal class GetPlacesResponseListener(
    val fragment: FragmentHome, private val desc: String) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        Utilities.printAPI_Response(response.toString())
        try {
            // getJSONArray throws if predictions is missing or not an array, and the catch below
            // then leaves the view as it was.
            val place_array = response.getJSONArray("predictions")
            Utilities.printAPI_Response("place_array = $place_array" + "place_array = " + place_array.length())
            // The list is built for one or more predictions; none hides it.
            if (place_array.length() > 0) {
                Utilities.printAPI_Response("place_array = $place_array" + "place_array = " + place_array.length())
                // Built from the fragment's cached activity, so that value must be set before a
                // reply arrives.
                val mLayoutManager = LinearLayoutManager(fragment.cachedActivity)
                fragment.search_place_recyclerView!!.layoutManager = mLayoutManager
                // A new adapter replaces any earlier one on every non-empty reply instead of
                // updating it.
                fragment.placesearchAdapter = PlaceSearchAdapter(place_array, desc, fragment.alertDialog, fragment.cachedActivity, fragment.search_place_recyclerView, "List", "addressID", GetPlacesClickListener(this))
                fragment.search_place_recyclerView!!.adapter = fragment.placesearchAdapter
            } else {
                fragment.search_place_recyclerView!!.visibility = View.GONE
            }
        } catch (e: Exception) {
            // Also catches a null search_place_recyclerView, since the !! accesses throw inside
            // this try.
            e.printStackTrace()
        }
    }
}
