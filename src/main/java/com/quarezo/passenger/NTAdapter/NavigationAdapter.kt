/*
 * Fills the navigation list from a list of NavigationDataModel entries, giving each row its icon,
 * background color and title. The adapter also builds a GestureDetector on the same context, but
 * nothing in the adapter passes it touch events.
 */
package com.quarezo.passenger.NTAdapter

import android.content.Context
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTModel.NavigationDataModel
import com.quarezo.passenger.R

import java.util.ArrayList

class NavigationAdapter constructor(
    var context: Context,
    var arrayList: ArrayList<NavigationDataModel>
) : RecyclerView.Adapter<NavigationAdapter.ViewHolder>() {

    val mGestureDetector = GestureDetector(
        this.context,
        object : GestureDetector.SimpleOnGestureListener() {
            // Returning true marks a single tap-up as handled, so the detector reports such a tap
            // as consumed.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }
        })

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating against the parent while not attaching lets the parent's layout params apply;
        // the RecyclerView adds the row itself.
        var view = LayoutInflater.from(context).inflate(R.layout.custom_tv, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // icon must be a drawable resource id, while color goes to setBackgroundColor as a packed
        // ARGB value, so passing a color resource id there would paint the wrong color.
        holder.navIcon.setImageResource(arrayList[position].icon)
        holder.rootView.setBackgroundColor(arrayList[position].color)
        holder.navTitle.text = arrayList[position].title
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rootView: LinearLayout = itemView.findViewById(R.id.rootView)
        var navIcon: ImageView = itemView.findViewById(R.id.navIcon)
        var navTitle: NTTextView = itemView.findViewById(R.id.navTitle)
    }
}
