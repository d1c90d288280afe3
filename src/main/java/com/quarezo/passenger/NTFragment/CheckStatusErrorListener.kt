/*
 * Handles failed Volley requests as a stateless singleton. When the server returned a body, it is
 * decoded as UTF-8 JSON and printed with the status code and its error field. Only a 422 status
 * then goes on to NTApplication.trimMessage. When no reply arrived, the error type is matched with
 * no further action. Every exception is caught here, so none propagates back to Volley.
 */
package com.quarezo.passenger.NTFragment

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.quarezo.passenger.NTApplication
import org.json.JSONObject

internal object CheckStatusErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        try {
            val response = error.networkResponse
            // A null networkResponse means no HTTP reply came back, e.g. after a timeout or a lost
            // connection, so there is no body to read.
            if (response != null && response.data != null) {
                try {
                    val responseBody = String(error.networkResponse.data, Charsets.UTF_8)
                    // A body that is not valid JSON throws here, and the inner catch ends handling
                    // before anything is printed.
                    val errorObj = JSONObject(responseBody)
                    System.out.println(
                        "PassengerAPI response " + "error : " + error + " " + error.networkResponse + " " + error.networkResponse.statusCode + " " + errorObj.optString(
                            "error"
                        )
                    )

                    // The status branches are checked in order; only 422 leads to an action.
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
                // In Volley, NoConnectionError extends NetworkError, so it has to be tested first
                // to be matched on its own.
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
            // Covers failures outside the inner block, e.g. reading the response fields.
            e.printStackTrace()
        }
    }
}
