/*
 * Fetches a JSON array with an authenticated GET through the app's Volley queue, showing a loading
 * dialog until the response or error arrives. onCreateView wires the views and then calls getList.
 * On success, the array goes to show, which builds ListAdapter, and each row is filled through the
 * open bind. Subclasses such as FragmentNotification override layout, url and bind to reuse this
 * flow, while an error closes the dialog and shows a toast chosen by Volley error type.
 */
package com.quarezo.passenger.NTFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists the addresses the passenger saved as favourites.
 */
open class FragmentListAddress : Fragment() {
    /**
     * The layout and the list URL; FragmentHistory, FragmentNotification and
     * FragmentEmergencyContact fetch and show their own lists the same way.
     */
    open val layout = R.layout.fragment_list_address
    /**
     * This is read only when getList runs after construction, so a subclass's override is the
     * value actually requested.
     */
    open val url = "https://demo.taxiapp.example/api/user/location"

    /**
     * These are null until onCreateView runs, and getList and show dereference them with !!, so
     * neither may be called before the view exists.
     */
    var rootview: View? = null
    var recyclerView: RecyclerView? = null
    var txt_empty: NTTextView? = null
    var loadingDialog: LoadingDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Any overriding layout must contain recyclerView, txt_empty and backArrow, because the
        // lookups below are dereferenced with !!.
        rootview = inflater.inflate(layout, container, false)
        recyclerView = rootview!!.findViewById<RecyclerView>(R.id.recyclerView)
        txt_empty = rootview!!.findViewById<NTTextView>(R.id.txt_empty)
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        rootview!!.findViewById<ImageView>(R.id.backArrow).setOnClickListener { requireActivity().onBackPressed() }
        // The list is fetched again every time the view is created, for example when returning
        // from the back stack.
        getList()
        return rootview
    }

    fun getList() {
        // A fresh dialog replaces the field on each call, and both callbacks hide whichever dialog
        // the field holds at that time.
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog!!.showDialog()
        Utilities.PrintAPI_URL(url, "GET")
        // The response must be a top-level JSON array; a JSON object body fails to parse and
        // reaches the error listener as a ParseError.
        val request = object : JsonArrayRequest(Request.Method.GET, url, null, Response.Listener { response ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }
            Utilities.printAPI_Response(response.toString())
            show(response)
            // The empty label shows only when the array has no elements, for example "[]" gives
            // length 0, so the label becomes VISIBLE.
            txt_empty!!.visibility = if (response.length() > 0) View.GONE else View.VISIBLE
        }, Response.ErrorListener { error ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }
            try {
                // NoConnectionError is a subclass of NetworkError in Volley, so it is tested first
                // to keep its own message. Error types not listed here match no branch and show no
                // toast.
                when (error) {
                    is TimeoutError -> Toast.makeText(activity, getString(R.string.error_network_timeout), Toast.LENGTH_LONG).show()
                    is NoConnectionError -> Toast.makeText(activity, getString(R.string.error_no_network), Toast.LENGTH_LONG).show()
                    is AuthFailureError -> Toast.makeText(activity, getString(R.string.error_auth_failure), Toast.LENGTH_LONG).show()
                    is ServerError -> Toast.makeText(activity, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    is NetworkError -> Toast.makeText(activity, getString(R.string.error_network), Toast.LENGTH_LONG).show()
                    is ParseError -> Toast.makeText(activity, getString(R.string.error_parse), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                // Any exception thrown while building the toast is logged and replaced by the
                // generic message.
                e.printStackTrace()
                Toast.makeText(activity, resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            }
        }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                // Headers are built when Volley asks for them, so the current token and language
                // are read at send time.
                return headers()
            }
        }
        NTApplication.getInstance().addToRequestQueue(request)
    }

    fun headers(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["X-localization"] = SharedHelper.getKey(requireActivity(), "lang")
        headers["Content-Type"] = "application/json"
        headers["X-Requested-With"] = "XMLHttpRequest"
        // The value is token_type and access_token joined by one space, for example "Bearer" and a
        // token give "Bearer <token>".
        headers["Authorization"] = SharedHelper.getKey(requireActivity(), "token_type") + " " + SharedHelper.getKey(requireActivity(), "access_token")
        return headers
    }

    /** Shows the fetched list. */
    open fun show(response: JSONArray) {
        // Each fetch installs a new adapter that wraps the array directly, replacing the previous
        // rows.
        recyclerView!!.adapter = ListAdapter(response)
    }

    /** Fills one row from one item of the list. */
    open fun bind(holder: ListAdapter.MyViewHolder, item: JSONObject) {
        // optString yields an empty string for a missing key, so an incomplete item shows blank
        // text instead of throwing.
        holder.row_title.text = item.optString("address")
        holder.row_desc.text = item.optString("type")
        holder.row_date.visibility = View.GONE
    }

    /**
     * It is declared inner so that binding goes through the enclosing fragment's open bind, which
     * picks up a subclass's row format.
     */
    inner class ListAdapter(var jsonArray: JSONArray) : RecyclerView.Adapter<ListAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_text_row, viewGroup, false))
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // The position indexes the array directly, so rows keep the server's order.
            bind(holder, jsonArray.optJSONObject(position))
        }

        override fun getItemCount(): Int {
            return jsonArray.length()
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var row_title: NTBoldTextView = view.findViewById<NTBoldTextView>(R.id.row_title)
            var row_desc: NTTextView = view.findViewById<NTTextView>(R.id.row_desc)
            var row_date: NTTextView = view.findViewById<NTTextView>(R.id.row_date)
        }
    }
}
