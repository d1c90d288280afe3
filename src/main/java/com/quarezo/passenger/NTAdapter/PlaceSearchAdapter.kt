/*
 * Reads rows straight from placeArray, so the row count is its length and each bind takes the JSON
 * object at that position. The click closure set in onBindViewHolder captures that object and
 * desc. A tap therefore reports the row that was actually bound, with place_id and description
 * read from it at that moment.
 */
package com.quarezo.passenger.NTAdapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.R
import org.json.JSONArray

/**
 * One row per place prediction of the search reply. A tap hands the place's id, desc (the field
 * the search was typed in) and the prediction's description to the listener.
 */
class PlaceSearchAdapter(
    private val placeArray: JSONArray,
    private val desc: String,
    alertDialog: AlertDialog?,
    activity: Activity?,
    recyclerView: RecyclerView?,
    type: String,
    addressID: String,
    private val mClickListener: PlacesClickListener
) : RecyclerView.Adapter<PlaceSearchAdapter.MyViewHolder>() {

    interface PlacesClickListener {
        fun onBtnClick(PLACE_ID: String, desc: String?, address: String)
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txt_place: NTTextView = itemView.findViewById(R.id.txt_place)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_place_search, viewGroup, false)
        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        val place = placeArray.optJSONObject(position)
        myViewHolder.txt_place.text = place.optString("description")
        myViewHolder.itemView.setOnClickListener {
            // optString gives "" for a missing place_id or description.
            mClickListener.onBtnClick(place.optString("place_id"), desc, place.optString("description"))
        }
    }

    override fun getItemCount(): Int {
        return placeArray.length()
    }
}
