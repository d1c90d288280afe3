/*
 * Sends a Volley JSON-array request with Volley's default GET, because no method is passed. Its
 * headers carry the saved locale and the stored token pair, all read through the fragment's
 * activity.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.quarezo.passenger.NTHelper.SharedHelper
import org.json.JSONArray

class ClearTripStatusRequest(
    private val fragment: FragmentHome,
    private val tripId: String,
    url: String?,
    listener: Response.Listener<JSONArray?>?,
    errorListener: Response.ErrorListener?
) : JsonArrayRequest(url, listener, errorListener) {

    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String>? {
        val headers: MutableMap<String, String> = HashMap()
        // As with cancel, the locale follows the saved "lang" key.
        headers["X-localization"] = SharedHelper.getKey(fragment.requireActivity(), "lang")!!
        headers["X-Requested-With"] = "XMLHttpRequest"
        // Token type, one space, then access token. Both are read again each time Volley builds
        // the headers.
        headers["Authorization"] = SharedHelper.getKey(
            fragment.requireActivity(),
            "token_type"
        ) + " " + SharedHelper.getKey(fragment.requireActivity(), "access_token")
        return headers
    }
}
