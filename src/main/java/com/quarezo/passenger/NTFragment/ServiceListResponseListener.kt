/*
 * Volley listener that handles a service-list JSON response for FragmentHome. On success it
 * rebuilds the shared static FragmentHome.servicelist from the "data" array and binds it to
 * rv_ServiceTypes through a ServiceListAdapter. It then attaches the item-click and scroll
 * listeners and stores the first entry's time as eta_time. Any other response resets the map, both
 * stops and their stored keys, and restores the source from SharedHelper. It then collapses the
 * bottom sheet and shows a warning alert. The loading dialog is hidden first, whichever branch
 * runs.
 */
package com.quarezo.passenger.NTFragment

import android.view.View
import com.android.volley.Response
import com.google.android.material.bottomsheet.BottomSheetBehavior
import androidx.recyclerview.widget.LinearLayoutManager
import com.quarezo.passenger.NTAdapter.ServiceListAdapter
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTModel.Datum
import com.quarezo.passenger.NTUtilites.MapAnimator
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R
import org.json.JSONException
import org.json.JSONObject

internal class ServiceListResponseListener(val fragment: FragmentHome) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // Hiding the dialog before the branch means both the success and the failure path close
        // it.
        if (fragment.loadingDialog != null && fragment.loadingDialog?.isShowing!!)
            fragment.loadingDialog!!.hideDialog()
        Utilities.printAPI_Response(response.toString())
        // success is compared as a string, so a numeric 1 also matches because optString converts
        // it. A missing key yields "", which takes the else branch.
        if (response.optString("success") == "1") {

            try {
                // A fresh list replaces the old one before parsing. If parsing fails part-way, the
                // list keeps only the entries read so far, and the adapter below is not rebuilt.
                FragmentHome.servicelist = ArrayList<Datum>()
                // getJSONArray throws JSONException when "data" is missing or is not an array; the
                // catch below handles it.
                val responseArray = response.getJSONArray("data")

                for (i in 0 until response.optJSONArray("data").length()) {
                    val datum = Datum()
                    // Numeric fields arrive as strings and are converted here. For example, "12"
                    // becomes 12, but "12.5".toInt() or a missing key ("") throws
                    // NumberFormatException.
                    datum.serviceId = responseArray.optJSONObject(i).optString("service_id").toInt()
                    datum.estimatedFare = responseArray.optJSONObject(i).optString("estimated_fare").toDouble()
                    datum.distance = responseArray.optJSONObject(i).optString("distance").toDouble()
                    datum.distanceUnit = responseArray.optJSONObject(i).optString("distance_unit")
                    datum.fareType = responseArray.optJSONObject(i).optString("fare_type").toInt()
                    datum.fareBase = responseArray.optJSONObject(i).optString("fare_base").toInt()
                    datum.baseDist = responseArray.optJSONObject(i).optString("base_dist").toInt()
                    datum.distanceFare = responseArray.optJSONObject(i).optString("distance_fare").toDouble()
                    datum.minFare = responseArray.optJSONObject(i).optString("min_fare").toDouble()
                    datum.fareWaiting = responseArray.optJSONObject(i).optString("fare_waiting").toInt()
                    datum.estimatedTime = responseArray.optJSONObject(i).optString("estimated_time")
                    datum.time = responseArray.optJSONObject(i).optString("time")
                    datum.serviceName = responseArray.optJSONObject(i).optString("service_name")
                    datum.serviceImage = responseArray.optJSONObject(i).optString("service_image")
                    datum.descriptionImage = responseArray.optJSONObject(i).optString("description_image")
                    datum.currency = responseArray.optJSONObject(i).optString("currency")
                    datum.fareDescription = responseArray.optJSONObject(i).optString("payment_description")
                    datum.description = responseArray.optJSONObject(i).optString("description")
                    datum.seatsAvailable = responseArray.optJSONObject(i).optString("seats_available").toInt()
                    FragmentHome.servicelist!!.add(datum)
                }

                // The adapter is built only after the loop, so it receives the complete parsed
                // list.
                fragment.serviceListAdapter = ServiceListAdapter(fragment.requireActivity(), FragmentHome.servicelist!!, fragment.ll_service_detail!!, fragment.rv_ServiceTypes!!, fragment.imgMenu!!)
                fragment.rv_ServiceTypes!!.setLayoutManager(LinearLayoutManager(fragment.activity, LinearLayoutManager.VERTICAL, false))
                fragment.rv_ServiceTypes!!.adapter = fragment.serviceListAdapter

                // The click listener is given this listener so it can reach the same fragment.
                fragment.serviceListAdapter!!.addItemClickListener(ServiceListItemClickListener(this))

                // With an empty "data" array, optJSONObject(0) is null, so eta_time is stored as
                // "" while the adapter shows an empty list.
                SharedHelper.putKey(fragment.requireActivity(), "eta_time", "" + (responseArray.optJSONObject(0)?.optString("time") ?: ""))




                // The scroll listener resizes the list and toggles surrounding views as the user
                // scrolls.
                fragment.rv_ServiceTypes!!.addOnScrollListener(ServiceListScrollListener(this))
            } catch (e: Exception) {
                // A number that does not parse (NumberFormatException) ends the list here too.
                e.printStackTrace()
            }

        }
        else {
            fragment.mMap!!.clear()

            // Both stops' coordinate strings and LatLng values are cleared so no stop remains on
            // the trip.
            fragment.stop1_lat = ""
            fragment.stop1_lng = ""
            fragment.stop2_lat = ""
            fragment.stop2_lng = ""
            fragment.stop2LatLng = null
            fragment.stop1LatLng = null

            if (fragment.mMap != null) {
                MapAnimator.getInstance().stopAnim()
            }

            fragment.mMap!!.clear()
            fragment.hidetriplayout()
            // The pickup text and coordinates are read back from the stored s_address, s_latitude
            // and s_longitude keys.
            fragment.frmSource!!.text = SharedHelper.getKey(fragment.requireActivity(), "s_address")
            fragment.source_lat = SharedHelper.getKey(fragment.requireActivity(), "s_latitude")
            fragment.source_lng = SharedHelper.getKey(fragment.requireActivity(), "s_longitude")
            fragment.imgMenu!!.visibility = View.VISIBLE
            // LAYOUT_VALUE is set before layoutChange() is called.
            Utilities.LAYOUT_VALUE = fragment.SHOW_LOCATION_LAYOUT_EXPANDED

            fragment.layoutChange()
            fragment.stop1address!!.setText("")

            fragment.ll_stop_one!!.visibility = View.GONE

            fragment.stop2address!!.setText("")
            fragment.ll_stop_two!!.visibility = View.GONE

            fragment.ll_pickup!!.visibility = View.INVISIBLE

            // The stored stop keys are blanked to match the cleared stop fields and hidden stop
            // rows.
            SharedHelper.putKey(fragment.requireActivity(), "stop1_latitude", "")
            SharedHelper.putKey(fragment.requireActivity(), "stop1_longitude", "")
            SharedHelper.putKey(fragment.requireActivity(), "stop1_address", "")
            SharedHelper.putKey(fragment.requireActivity(), "stop2_latitude", "")
            SharedHelper.putKey(fragment.requireActivity(), "stop2_longitude", "")
            SharedHelper.putKey(fragment.requireActivity(), "stop2_address", "")

            fragment.mapfocus()
            val bottomSheetBehavior = BottomSheetBehavior.from<View>(fragment.rootview!!.findViewById(R.id.bottom_sheet))
            // The peek height is set to 250sdp before the sheet is collapsed, so the collapsed
            // sheet shows that much.
            bottomSheetBehavior.peekHeight =
                    fragment.requireActivity().resources.getDimensionPixelSize(R.dimen._250sdp)
            val sheetBehavior = BottomSheetBehavior.from<View>(fragment.rootview!!.findViewById(R.id.bottom_sheet))
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // The warning uses the no_avaliable_service string with the fixed title "Metro Cab".
            fragment.showCustomAlert(fragment.cachedActivity!!, Utilities.ALERT_WARNING, "Metro Cab", fragment.getString(R.string.no_avaliable_service))
        }
    }
}
