/*
 * Shows a list of fare estimates, one card per JSON object in the JSONArray. onCreateViewHolder
 * inflates each card and gives it a width taken from the display. onBindViewHolder copies the
 * fields of the object at the same position into the card's views and loads its service image with
 * Glide. getItemCount ties the number of cards to the array's length. The array is read again at
 * each bind, so a change to it shows only after the usual RecyclerView notify calls.
 */
package com.quarezo.passenger.NTAdapter

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTCircularImageView
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R
import org.json.JSONArray

class ApproximateRateAdapter(private val activity: FragmentActivity,
                             private val jsonArray: JSONArray) :
    RecyclerView.Adapter<ApproximateRateAdapter.MyViewHolder>() {

    var utils = Utilities()


    /**
     * Each new card gets a fixed width from the display rather than from the parent, so every card
     * has the same width whatever size the RecyclerView measures.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        var view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.layout_approximate_list,
            viewGroup,
            false
        )

        val metrics = DisplayMetrics()
        val windowmanager =
            activity.applicationContext
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowmanager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        // Each item takes the screen width minus 10 percent
        val deviceWidth = width - (width / 100 * 10)
        var layoutParams =
            RecyclerView.LayoutParams(deviceWidth, RecyclerView.LayoutParams.WRAP_CONTENT)
        view.layoutParams = layoutParams

        return MyViewHolder(view)
    }

    /**
     * optString returns an empty string for a missing key, so an object without a field shows
     * blank text rather than failing.
     */
    override fun onBindViewHolder(myViewHolder: MyViewHolder, i: Int) {
        Utilities.print(
            "Title: ",
            jsonArray.optJSONObject(i).optString("estimated_fare") + " image: " + jsonArray.optJSONObject(
                i
            ).optString("service_image")
        )
        // The placeholder drawable shows while the image loads and again if the load fails, for
        // example for an empty URL.
        Glide.with(activity).load(jsonArray.optJSONObject(i).optString("service_image"))
            .apply(
                RequestOptions().placeholder(R.drawable.placeholder).dontAnimate()
                    .error(R.drawable.placeholder)
            ).into(myViewHolder.img_serviceImage)
        myViewHolder.btv_serviceType.setText(jsonArray.optJSONObject(i).optString("service_name"))
        // The distance and its unit are joined with two spaces, so a missing unit leaves trailing
        // spaces.
        myViewHolder.tv_distance.setText(
            jsonArray.optJSONObject(i).optString("distance") + "  " + jsonArray.optJSONObject(i)
                .optString("distance_unit")
        )
        myViewHolder.tv_time.setText(jsonArray.optJSONObject(i).optString("time"))
        myViewHolder.tv_taxPrice.setText(jsonArray.optJSONObject(i).optString("tax_price"))
        myViewHolder.tv_basePrice.setText(jsonArray.optJSONObject(i).optString("base_price"))
        myViewHolder.tv_estimatedFare.setText(jsonArray.optJSONObject(i).optString("estimated_fare"))
    }


    override fun getItemCount(): Int {
        return jsonArray.length()
    }

    /**
     * Holds the views looked up once per card, so binding does not search the layout again.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var img_serviceImage: NTCircularImageView = itemView.findViewById(R.id.img_serviceImage)
        var btv_serviceType: NTBoldTextView = itemView.findViewById(R.id.btv_serviceType)
        var tv_distance: NTTextView = itemView.findViewById(R.id.tv_distance)
        var tv_time: NTTextView = itemView.findViewById(R.id.tv_time)
        var tv_taxPrice: NTTextView = itemView.findViewById(R.id.tv_taxPrice)
        var tv_basePrice: NTTextView = itemView.findViewById(R.id.tv_basePrice)
        var tv_estimatedFare: NTTextView = itemView.findViewById(R.id.tv_estimatedFare)
    }
}
