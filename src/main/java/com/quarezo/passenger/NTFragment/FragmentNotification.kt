package com.quarezo.passenger.NTFragment

import com.quarezo.passenger.R
import org.json.JSONObject

/**
 * Lists the notifications the server holds for the passenger: title, description and date.
 */
class FragmentNotification : FragmentListAddress() {
    override val layout = R.layout.fragment_notification
    override val url = "https://demo.taxiapp.example/api/user/notifications"

    override fun bind(holder: ListAdapter.MyViewHolder, item: JSONObject) {
        holder.row_title.text = item.optString("title")
        holder.row_desc.text = item.optString("description")
        holder.row_date.text = item.optString("created_at")
    }
}
