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
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTAdapter.ContactAdapter
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTEditText
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTModel.EmergencyContactData
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Lists the passenger's emergency contacts and adds a new one from a name and a number.
 */
class FragmentEmergencyContact : Fragment() {
    var rootview: View? = null
    var recyclerView: RecyclerView? = null
    var txt_empty: NTTextView? = null
    var et_name: NTEditText? = null
    var et_number: NTEditText? = null
    var btn_add: NTButton? = null
    var loadingDialog: LoadingDialog? = null
    var utils = Utilities()
    val contactList = ArrayList<EmergencyContactData>()
    val url = "https://demo.taxiapp.example/api/user/emergency-contacts"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootview = inflater.inflate(R.layout.fragment_emergency_contact, container, false)
        recyclerView = rootview!!.findViewById<View>(R.id.recyclerView) as RecyclerView
        txt_empty = rootview!!.findViewById<View>(R.id.txt_empty) as NTTextView
        et_name = rootview!!.findViewById<View>(R.id.et_name) as NTEditText
        et_number = rootview!!.findViewById<View>(R.id.et_number) as NTEditText
        btn_add = rootview!!.findViewById<View>(R.id.btn_add) as NTButton
        recyclerView!!.layoutManager = LinearLayoutManager(activity)
        recyclerView!!.adapter = ContactAdapter(contactList)
        (rootview!!.findViewById<View>(R.id.backArrow) as ImageView).setOnClickListener { requireActivity().onBackPressed() }
        btn_add!!.setOnClickListener { addContact() }
        getContacts()
        return rootview
    }

    private fun getContacts() {
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog!!.showDialog()
        Utilities.PrintAPI_URL(url, "GET")
        val request = object : JsonArrayRequest(Request.Method.GET, url, null, Response.Listener { response ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }
            Utilities.printAPI_Response(response.toString())
            contactList.clear()
            for (i in 0 until response.length()) {
                val contact = response.optJSONObject(i)
                contactList.add(EmergencyContactData(contact.optString("name"), contact.optString("mobile")))
            }
            recyclerView!!.adapter!!.notifyDataSetChanged()
            txt_empty!!.visibility = if (contactList.isEmpty()) View.VISIBLE else View.GONE
        }, Response.ErrorListener { error ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }
            try {
                when (error) {
                    is TimeoutError -> Toast.makeText(activity, getString(R.string.error_network_timeout), Toast.LENGTH_LONG).show()
                    is NoConnectionError -> Toast.makeText(activity, getString(R.string.error_no_network), Toast.LENGTH_LONG).show()
                    is AuthFailureError -> Toast.makeText(activity, getString(R.string.error_auth_failure), Toast.LENGTH_LONG).show()
                    is ServerError -> Toast.makeText(activity, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    is NetworkError -> Toast.makeText(activity, getString(R.string.error_network), Toast.LENGTH_LONG).show()
                    is ParseError -> Toast.makeText(activity, getString(R.string.error_parse), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            }
        }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                return headers()
            }
        }
        NTApplication.getInstance().addToRequestQueue(request)
    }

    private fun addContact() {
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog!!.showDialog()
        val jsonParams = JSONObject()
        try {
            jsonParams.put("name", et_name!!.text.toString())
            jsonParams.put("mobile", et_number!!.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Utilities.PrintAPI_URL(url, jsonParams.toString())
        val request = object : JsonObjectRequest(Request.Method.POST, url, jsonParams, Response.Listener { response ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }
            Utilities.printAPI_Response(response.toString())
            et_name!!.setText("")
            et_number!!.setText("")
            Utilities.commonAlert(activity, response.optString("message"))
            getContacts()
        }, Response.ErrorListener { error: VolleyError ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }
            try {
                if (error.networkResponse == null || error.networkResponse.data == null) {
                    if (error is NoConnectionError || error is NetworkError) {
                        utils.showAlert(activity, getString(R.string.oops_connect_your_internet))
                    }
                } else if (error.networkResponse.statusCode == 422) {
                    val json = NTApplication.trimMessage(String(error.networkResponse.data))
                    if (json != null && json != "") {
                        utils.showAlert(activity, json)
                    } else {
                        utils.showAlert(activity, getString(R.string.please_try_again))
                    }
                } else if (error.networkResponse.statusCode == 503) {
                    utils.showAlert(activity, getString(R.string.server_down))
                } else if (error.networkResponse.statusCode != 401) {
                    utils.showAlert(activity, getString(R.string.please_try_again))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            }
        }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                return headers()
            }
        }
        NTApplication.getInstance().addToRequestQueue(request)
    }

    private fun headers(): Map<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["X-localization"] = SharedHelper.getKey(requireActivity(), "lang")
        headers["Content-Type"] = "application/json"
        headers["X-Requested-With"] = "XMLHttpRequest"
        headers["Authorization"] = SharedHelper.getKey(requireActivity(), "token_type") + " " + SharedHelper.getKey(requireActivity(), "access_token")
        return headers
    }
}
