/*
 * Writes each non-null JSON reply as text into a shared Ref.ObjectRef. A null reply leaves the
 * previous value in place.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.Response
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class DoInBackgroundResponseListener(private val current: Ref.ObjectRef<String?>) : Response.Listener<JSONObject?> {
    override fun onResponse(response: JSONObject?) {
        if (null != response) current.element = response.toString()
    }
}
