/*
 * Sends a Volley JSON-object request whose getHeaders reads the locale and both credential keys
 * from SharedHelper through the fragment's activity. It prints the finished map through Utilities
 * before returning it. Unlike the fixed-locale requests beside it, it sets no Content-Type header.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTUtilites.Utilities
import org.json.JSONObject

class CancelRequestRequest(
    private val fragment: FragmentHome,
    private val requestBody: JSONObject,
    method: Int,
    url: String?,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject?>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, jsonRequest, listener, errorListener) {

    /**
     * requireActivity throws if the fragment is no longer attached, so Volley must ask for headers
     * while the fragment is attached.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String>? {
        val headers: MutableMap<String, String> = HashMap()
        // Locale follows the saved "lang" key, sent empty if that key was never stored.
        headers["X-localization"] = SharedHelper.getKey(fragment.requireActivity(), "lang")!!
        headers["X-Requested-With"] = "XMLHttpRequest"
        // The value is the stored token type, a space, then the access token.
        headers["Authorization"] = SharedHelper.getKey(
            fragment.requireActivity(),
            "token_type"
        ) + " " + SharedHelper.getKey(fragment.requireActivity(), "access_token")
        // Printed only after all three keys are set, so the output matches what is sent.
        Utilities.printAPI_Response(headers.toString())
        return headers
    }
}
