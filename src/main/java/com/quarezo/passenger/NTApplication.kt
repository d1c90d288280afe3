package com.quarezo.passenger

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the one Volley queue every screen sends its requests through.
 */
class NTApplication : Application() {

    private var requestQueue: RequestQueue? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext)
        }
        requestQueue!!.add(request)
    }

    companion object {
        private lateinit var instance: NTApplication

        @JvmStatic
        fun getInstance(): NTApplication = instance

        /**
         * A 422 body looks like {"message": "...", "errors": {"field": ["First message."]}}. This
         * gives the first message inside "errors", or "" when the body has none.
         */
        @JvmStatic
        fun trimMessage(body: String): String {
            try {
                val errors = JSONObject(body).optJSONObject("errors") ?: return ""
                val keys = errors.keys()
                if (keys.hasNext()) {
                    return errors.optJSONArray(keys.next())?.optString(0, "") ?: ""
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return ""
        }
    }
}
