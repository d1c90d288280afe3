/*
 * Sends a Volley JSON-object request with a fixed English locale, a JSON content type and the
 * XMLHttpRequest marker. Its Authorization header is the stored token type and access token. Both
 * values are read through the fragment's activity each time Volley builds the headers, so the
 * fragment must be attached then.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTHelper.SharedHelper
import org.json.JSONObject

class UpdateLocationRequest(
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
        // Token type, a single space, then access token, e.g. "Bearer abc".
        headers["Authorization"] = (SharedHelper.getKey(
            fragment.requireActivity(),
            "token_type"
        ) + " " + SharedHelper.getKey(fragment.requireActivity(), "access_token"))
        return headers
    }
}
