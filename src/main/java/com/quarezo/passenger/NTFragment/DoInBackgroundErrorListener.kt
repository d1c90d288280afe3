/*
 * Handles failed Volley requests as a singleton with no state. A reply with a body is decoded as
 * UTF-8, parsed as JSON and printed with its status code and error field. It is then sorted by
 * status, and only 422 is passed to NTApplication.trimMessage. A failure with no reply is sorted
 * by its Volley error type. Exceptions from either path stop inside this method.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.quarezo.passenger.NTApplication
import org.json.JSONObject

internal object DoInBackgroundErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        try {
            // Null when the request never got an HTTP reply, so the body branch is skipped.
            val response = error.networkResponse
            if (response != null && response.data != null) {
                try {
                    val responseBody = String(error.networkResponse.data, Charsets.UTF_8)
                    // Non-JSON bodies throw here, and the inner catch ends handling silently.
                    val errorObj = JSONObject(responseBody)
                    System.out.println(
                        "PassengerAPI response " + "error : " + error + " " + error.networkResponse + " " + error.networkResponse.statusCode + " " + errorObj.optString(
                            "error"
                        )
                    )

                    // Only the 422 branch does anything; the other listed codes and the else
                    // branch are empty.
                    when {
                        error.networkResponse.statusCode == 400 -> {
                        }
                        error.networkResponse.statusCode == 405 -> {
                        }
                        error.networkResponse.statusCode == 500 -> {
                        }
                        error.networkResponse.statusCode == 401 -> {
                        }
                        error.networkResponse.statusCode == 422 -> {
                            NTApplication.trimMessage(String(error.networkResponse.data, Charsets.UTF_8))
                        }
                        else -> {
                        }
                    }
                } catch (e: Exception) {
                }
            } else {
                // NoConnectionError is a subclass of NetworkError in Volley, so this order keeps
                // the narrower type reachable.
                when {
                    error is NoConnectionError -> {
                    }
                    error is NetworkError -> {
                    }
                    error is TimeoutError -> {
                    }
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            // Catches anything outside the inner block, e.g. while reading networkResponse.
            e.printStackTrace()
        }
    }
}
