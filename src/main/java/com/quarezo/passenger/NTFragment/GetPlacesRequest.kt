/*
 * Sends a Volley JSON-object request whose getHeaders returns a new empty map on every call and
 * prints it first. The fragment, url, requestBody and desc given to the constructor are kept as
 * fields alongside the values passed to Volley.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTUtilites.Utilities
import org.json.JSONObject

/**
 * Goes to requestUrl with jsonRequest as its body; no locale or credential headers are sent.
 */
class GetPlacesRequest(private val fragment: FragmentHome, private val url: String, private val requestBody: JSONObject, private val desc: String, method: Int, requestUrl: String?, jsonRequest: JSONObject?, responseListener: Response.Listener<JSONObject?>?,
errorListener: Response.ErrorListener?) : JsonObjectRequest(method, requestUrl, jsonRequest, responseListener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String>? {
        val headers: MutableMap<String, String> = HashMap()
        // Always prints an empty map, since nothing is added before this line.
        Utilities.print("authoization", headers.toString())
        return headers
    }

}
