/*
 * Shows a list of promo-code offers, one row per element of a JSON array handed in at
 * construction, using the layout_offer_list row layout. Rows are not parsed ahead of time: each
 * bind re-reads the JSON object at its position and formats its fields into the row's text views,
 * and the array length alone sets the row count.
 */
package com.quarezo.passenger.NTAdapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

import org.json.JSONArray

class FragmentOfferAdapter constructor(
    private val activity: FragmentActivity,
    private val jsonArray: JSONArray
) : RecyclerView.Adapter<FragmentOfferAdapter.MyViewHolder>() {
    var utils = Utilities()

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
        var view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.layout_offer_list,
            viewGroup, false
        )
        return MyViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(myViewHolder: MyViewHolder, i: Int) {
        // Each key is read with optString, which yields an empty string for a missing key, so an
        // incomplete offer still binds with blank parts.
        Utilities.print(
            "Title: ", " Promo Code :" + jsonArray.optJSONObject(i).optString("promo_code") +
                    " Discount: " + jsonArray.optJSONObject(i).optString("discount") +
                    " Discount Type: " + jsonArray.optJSONObject(i).optString("discount_type") +
                    " Usage : " + jsonArray.optJSONObject(i).optString("use_count") +
                    " Starting at :" + jsonArray.optJSONObject(i).optString("starting_at") +
                    " End at :" + jsonArray.optJSONObject(i).optString("expiration") +
                    " Description :" + jsonArray.optJSONObject(i).optString("description")
        )

        myViewHolder.btv_promoTitle.text = jsonArray.optJSONObject(i).optString("promo_code")
        // The comparison is exact and case-sensitive: discount "15" with type "percent" shows "15
        // %", while any other type, including a missing one, shows "$ 15".
        if (jsonArray.optJSONObject(i).optString("discount_type").equals("percent")) {
            myViewHolder.btv_price.text = jsonArray.optJSONObject(i).optString("discount") + " %"
        } else {
            myViewHolder.btv_price.text = "$ " + jsonArray.optJSONObject(i).optString("discount")
        }

        // Dates and usage count are shown as the raw strings from the JSON, with no parsing or
        // reformatting.
        myViewHolder.btv_usage_count.text =
            "Usage Count: " + jsonArray.optJSONObject(i).optString("use_count")

        myViewHolder.tv_startDate.text =
            "Start : " + jsonArray.optJSONObject(i).optString("starting_at")

        myViewHolder.tv_endDate.text =
            "Expiry : " + jsonArray.optJSONObject(i).optString("expiration")

        myViewHolder.tv_description.text = jsonArray.optJSONObject(i).optString("description")

    }

    override fun getItemCount(): Int {
        // The count tracks the array's current length, so rows added to it appear only after the
        // adapter is notified.
        return jsonArray.length()
    }

    /**
     * Each view is looked up once per inflated row and reused on every rebind; the fields have
     * non-null types, so the layout must contain every one of these ids.
     */
    inner class MyViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var btn_apply_promo: NTButton = itemView.findViewById(R.id.btn_apply_promo)
        var btv_promoTitle: NTBoldTextView = itemView.findViewById(R.id.btv_promoTitle)
        var btv_price: NTBoldTextView = itemView.findViewById(R.id.btv_price)
        var btv_usage_count: NTBoldTextView = itemView.findViewById(R.id.btv_usage_count)
        var tv_startDate: NTTextView = itemView.findViewById(R.id.tv_startDate)
        var tv_endDate: NTTextView = itemView.findViewById(R.id.tv_endDate)
        var tv_description: NTTextView = itemView.findViewById(R.id.tv_description)

    }
}
