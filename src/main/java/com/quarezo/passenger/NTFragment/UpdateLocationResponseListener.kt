/*
 * A stateless listener that only prints each JSON reply through Utilities.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.Response
import com.quarezo.passenger.NTUtilites.Utilities
import org.json.JSONObject

internal object UpdateLocationResponseListener : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        Utilities.printAPI_Response(response.toString())
    }
}
