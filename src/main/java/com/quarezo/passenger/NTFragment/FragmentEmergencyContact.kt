/*
 * Builds on FragmentListAddress by overriding layout, url and show. show maps each entry to
 * EmergencyContactData(name, mobile) inside a fresh ContactAdapter. addContact posts the two typed
 * fields to the same url; on success it clears the form, shows the server's message and calls
 * getList(). Failures become alerts chosen by status code.
 */
package com.quarezo.passenger.NTFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTAdapter.ContactAdapter
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTEditText
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTModel.EmergencyContactData
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Lists the passenger's emergency contacts and adds a new one from a name and a number.
 */
class FragmentEmergencyContact : FragmentListAddress() {
    override val layout = R.layout.fragment_emergency_contact
    override val url = "https://demo.taxiapp.example/api/user/emergency-contacts"

    var et_name: NTEditText? = null
    var et_number: NTEditText? = null
    var btn_add: NTButton? = null
    var utils = Utilities()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The views are looked up in rootview right after super.onCreateView returns, so the base
        // call has to come first.
        super.onCreateView(inflater, container, savedInstanceState)
        et_name = rootview!!.findViewById<NTEditText>(R.id.et_name)
        et_number = rootview!!.findViewById<NTEditText>(R.id.et_number)
        btn_add = rootview!!.findViewById<NTButton>(R.id.btn_add)
        btn_add!!.setOnClickListener { addContact() }
        return rootview
    }

    override fun show(response: JSONArray) {
        val contactList = ArrayList<EmergencyContactData>()
        // optString gives "" for a missing name or mobile, so such a contact still gets a row.
        for (i in 0 until response.length()) {
            val contact = response.optJSONObject(i)
            contactList.add(EmergencyContactData(contact.optString("name"), contact.optString("mobile")))
        }
        // Each reply replaces the adapter instead of updating the old one.
        recyclerView!!.adapter = ContactAdapter(contactList)
    }

    private fun addContact() {
        // A new dialog is made for each add and stored in the inherited loadingDialog, which both
        // listeners hide.
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog!!.showDialog()
        val jsonParams = JSONObject()
        try {
            jsonParams.put("name", et_name!!.text.toString())
            jsonParams.put("mobile", et_number!!.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The POST uses url, the same value this class gives the base class.
        Utilities.PrintAPI_URL(url, jsonParams.toString())
        val request = object : JsonObjectRequest(Request.Method.POST, url, jsonParams, Response.Listener { response ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }
            Utilities.printAPI_Response(response.toString())
            // The fields are cleared only on success, so a failed add keeps what was typed for
            // another try.
            et_name!!.setText("")
            et_number!!.setText("")
            Utilities.commonAlert(activity, response.optString("message"))
            // getList() from the base class is called once the add succeeds.
            getList()
        }, Response.ErrorListener { error: VolleyError ->
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog!!.hideDialog()
            }
            try {
                // With no response, only NoConnectionError and NetworkError show an alert; other
                // such errors, a Volley TimeoutError for one, only close the dialog.
                if (error.networkResponse == null || error.networkResponse.data == null) {
                    if (error is NoConnectionError || error is NetworkError) {
                        utils.showAlert(activity, getString(R.string.oops_connect_your_internet))
                    }
                } else if (error.networkResponse.statusCode == 422) {
                    // trimMessage gives the first field error of the 422 body, or "" when it has
                    // none, and "" falls back to please_try_again.
                    val message = NTApplication.trimMessage(String(error.networkResponse.data))
                    if (message != null && message != "") {
                        utils.showAlert(activity, message)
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
                // The headers come from the base class's headers().
                return headers()
            }
        }
        NTApplication.getInstance().addToRequestQueue(request)
    }
}
