/*
 * Sends a Volley JSON-object request built from FragmentHome.MyAsyncTasks. It reaches the fragment
 * through that task to read the stored token type and access token. It sends them with a fixed
 * English locale, a JSON content type and the XMLHttpRequest marker. It also keeps a Ref.ObjectRef
 * holder, the type DoInBackgroundResponseListener writes the reply text into.
 */
package com.quarezo.passenger.NTFragment

import android.util.Log
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTHelper.SharedHelper
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class DoInBackgroundRequest(
    private val task: FragmentHome.MyAsyncTasks,
    private val requestBody: JSONObject,
    private val current: Ref.ObjectRef<String?>,
    //1. http method
    method: Int,
    //2. URL
    url: String?,
    //3. request body
    jsonRequest: JSONObject?,
    //4. Response listener
    responseListener: Response.Listener<JSONObject?>?,
    //5. Error listener
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(method, url, jsonRequest, responseListener, errorListener) {
    /**
     * Volley calls this while sending, so the credentials are read at that moment rather than when
     * the request is created.
     */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["X-localization"] = "en"
        headers["Content-Type"] = "application/json"
        headers["X-Requested-With"] = "XMLHttpRequest"
        // task.fragment must be attached when this runs, since requireActivity throws otherwise.
        headers["Authorization"] = SharedHelper.getKey(
            task.fragment.requireActivity(),
            "token_type"
        ) + " " + SharedHelper.getKey(task.fragment.requireActivity(), "access_token")
        // The token is left out of the log.
        Log.d("Error:", (headers - "Authorization").toString())
        return headers
    }

}
