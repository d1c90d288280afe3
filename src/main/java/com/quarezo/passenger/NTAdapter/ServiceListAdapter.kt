/*
 * Shows ride service options in a RecyclerView, one row each with name, seat count, fare estimate,
 * dropoff time and a remotely loaded image, and shades one row as selected. The selection is kept
 * twice: in the adapter's index field and under the "service_type_onclick" key read and written
 * through SharedHelper. Binding writes the first service as a default when either stored key is
 * empty. A click passes the item to the optional listener, stores the item's id, moves index and
 * redraws every row so only the new choice stays shaded.
 */
package com.quarezo.passenger.NTAdapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTModel.Datum
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

class ServiceListAdapter(
    private val activity: FragmentActivity,
    var serviceItem: ArrayList<Datum>,
    private val ll_service_detail: LinearLayout,
    private val rv_ServiceTypes: androidx.recyclerview.widget.RecyclerView,
    private val imgMenu: ImageView
) : androidx.recyclerview.widget.RecyclerView.Adapter<ServiceListAdapter.MyViewHolder>() {

    var tv_minimun: NTBoldTextView? = null
    var tv_seats: NTBoldTextView? = null
    var ll_price_details: LinearLayout? = null
    var txt_payment_label: NTTextView? = null

    /**
     * Optional; when it is null, a click still stores the choice and moves the highlight.
     */
    private var mItemClickListener: ItemClickListener? = null
    var utils: Utilities = Utilities()

    /**
     * Position of the highlighted row: the row of the stored choice, else 0, which matches the
     * first-service default stored during binding.
     */
    private var index: Int = serviceItem.indexOfFirst { it.serviceId.toString() == SharedHelper.getKey(activity, "service_type_onclick") }.coerceAtLeast(0)
    var service_detail_name: NTBoldTextView? = null
    var service_detail_description: NTTextView? = null
    var img_service_detail_type: ImageView? = null
    var btn_price_close: ImageView? = null
    var tv_base: NTBoldTextView? = null
    var tv_per_mile: NTBoldTextView? = null
    var tv_per_minute: NTBoldTextView? = null
    var tv_service_detail_total: NTBoldTextView? = null

    // Notified with the service item that was clicked
    interface ItemClickListener {
        fun onItemClick(data: Datum)
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    fun addItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    inner class MyViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        var tv_serviceItem: NTBoldTextView = itemView.findViewById(R.id.tv_serviceItem)
        var img_serviceItem: ImageView = itemView.findViewById(R.id.img_serviceItem)
        var linearLayoutOfList: RelativeLayout = itemView.findViewById(R.id.LinearLayoutOfList)
        var ll_service_bg: LinearLayout = itemView.findViewById(R.id.ll_service_bg)
        var service_fare_info: ImageView = itemView.findViewById(R.id.service_fare_info)
        var capacity: NTTextView = itemView.findViewById(R.id.capacity)
        var estimateprice: NTBoldTextView = itemView.findViewById(R.id.estimateprice)
        var serviceTiming: NTTextView = itemView.findViewById(R.id.service_timing)
        var serviceImg: ImageView? = null
        var serviceTitle: NTTextView? = null
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {

        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.service_type_list_item, viewGroup, false)

        return MyViewHolder(itemView)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
        myViewHolder.tv_serviceItem.text = serviceItem[position].serviceName
        myViewHolder.capacity.text = serviceItem[position].seatsAvailable.toString()
        // A currency of "$" and a fare of 12.50 show as "$ 12.50"; the dropoff line below likewise
        // appends " dropoff" to the time text.
        myViewHolder.estimateprice.text = serviceItem[position].currency + " " + serviceItem[position].estimatedFare
        myViewHolder.serviceTiming.text = serviceItem[position].estimatedTime + " dropoff"

        // The placeholder shows while loading and the sedan drawable replaces it if loading fails;
        // dontAnimate skips the fade when the image arrives.
        Glide.with(activity).load(serviceItem[position].serviceImage)
            .apply(RequestOptions().placeholder(R.drawable.placeholder).dontAnimate().error(R.drawable.sedan)).into(myViewHolder.img_serviceItem)

        // Default to the first service when no selection has been stored yet
        if (SharedHelper.getKey(activity, "service_type")!!.isEmpty() || SharedHelper.getKey(
                activity, "service_type_onclick"
            )!!.isEmpty()
        ) {
            // Both keys take the first service's id even when only one was empty, which keeps them
            // matching the index default of 0.
            SharedHelper.putKey(activity, "service_type", serviceItem[0].serviceId.toString() + "")
            SharedHelper.putKey(activity, "service_type_onclick", serviceItem[0].serviceId.toString() + "")
        }

        myViewHolder.itemView.setOnClickListener {
            if (mItemClickListener != null) {
                mItemClickListener?.onItemClick(serviceItem[position])
            }

            SharedHelper.putKey(activity, "service_type_onclick", serviceItem[position].serviceId.toString() + "")
            // Position is the value captured when this row was last bound; the full redraw below
            // rebinds every row, so each captured position is refreshed.
            index = position

            // A full refresh is used because the previously shaded row must be rebound too, or it
            // would keep its grey background.
            notifyDataSetChanged()

        }

        // Rows are recycled, so both branches must set a colour; with index 2, only row 2 turns
        // grey and every other bound row goes white.
        if (position == index) {
            myViewHolder.itemView.setBackgroundColor(activity.resources.getColor(R.color.colorGreyMoreLighter))
        } else {
            myViewHolder.itemView.setBackgroundColor(activity.resources.getColor(android.R.color.white))
        }
    }

    override fun getItemCount(): Int {
        // Read each time, so replacing or changing serviceItem changes the row count, though index
        // is not recomputed.
        return serviceItem.size
    }
}
