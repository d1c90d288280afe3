/*
 * Sends a Volley JSON-object request with a fixed English locale, a JSON content type and the
 * XMLHttpRequest marker. Its Authorization header combines the stored token type and access token.
 * Every header except the credential is logged, and the stored keys are read through the
 * fragment's activity when Volley asks for headers.
 */
package com.quarezo.passenger.NTFragment

import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTHelper.SharedHelper
import org.json.JSONObject

class CheckStatusRequest(
    private val fragment: FragmentHome,
    private val requestBody: JSONObject,
    method: Int,
    url: String?,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject?>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["X-localization"] = "en"
        headers["Content-Type"] = "application/json"
        headers["X-Requested-With"] = "XMLHttpRequest"
        // requireActivity throws when the fragment is detached, so this must run while it is
        // attached.
        headers["Authorization"] = (SharedHelper.getKey(
            fragment.requireActivity(),
            "token_type"
        ) + " " + SharedHelper.getKey(fragment.requireActivity(), "access_token"))
        // The token is left out of the log.
        Log.d("Error:", (headers - "Authorization").toString())
        return headers
    }
}
