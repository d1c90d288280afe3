/*
 * Sends a Volley JSON-object request with a fixed English locale, a JSON content type and an
 * Authorization header. Volley calls getHeaders when it sends the request, so the stored
 * credentials are read at send time, not when the object is built.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTHelper.SharedHelper
import org.json.JSONObject

class AddToFavRequest(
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
        // Yields the token type, one space, then the access token, e.g. Bearer and abc give
        // "Bearer abc". The fragment must still have a context at that point.
        headers["Authorization"] = "" + SharedHelper.getKey(
            fragment.context!!,
            "token_type"
        ) + " " + SharedHelper.getKey(fragment.context!!, "access_token")
        return headers
    }
}
