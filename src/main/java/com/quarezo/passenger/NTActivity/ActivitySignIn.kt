/*
 * Validates the form when the button is tapped; signIn then posts email and password as JSON
 * through the shared Volley queue, with a LoadingDialog up until a reply arrives. A success stores
 * the token fields and loggedIn, the values ActivityBegin and FragmentHome's authorised requests
 * read. A failure becomes a toast chosen by HTTP status. On creation the screen also shows, once,
 * any message another screen put in the intent.
 */
package com.quarezo.passenger.NTActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTEditText
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

import org.json.JSONObject

/**
 * Posts the email and password to the sign-in endpoint. On success the tokens are stored, the
 * user is marked as logged in and MainActivity opens in a fresh task.
 */
class ActivitySignIn : AppCompatActivity() {
    var context: Context = this
    var imgBack: ImageView? = null
    var signin_mail: NTEditText? = null
    var signin_password: NTEditText? = null
    var btn_signin: NTButton? = null

    /**
     * Built in onCreate before any request can start, and checked for null before each use in
     * signIn and its listeners.
     */
    var loadingDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        loadingDialog = LoadingDialog(this)
        imgBack = findViewById<ImageView>(R.id.imgBack)
        signin_mail = findViewById<NTEditText>(R.id.signin_mail)
        signin_password = findViewById<NTEditText>(R.id.signin_password)
        btn_signin = findViewById<NTButton>(R.id.btn_signin)

        // Set by ActivityAddCard after a sign-up, with the server's message.
        val message = intent.getStringExtra("message")
        // A missing extra gives null and an empty one is skipped too, so a plain launch shows no
        // alert.
        if (message != null && message != "") {
            Utilities.commonAlert(context, message)
        }

        imgBack!!.setOnClickListener {
            onBackPressed()
        }
        // Checks run in order and stop at the first failure: an empty email, then an email
        // Utilities.isValidEmail rejects, then an empty password. Only that one field gets an
        // error, and signIn runs only when all three checks pass.
        btn_signin!!.setOnClickListener {
            if (signin_mail!!.text.toString().equals("")) {
                signin_mail!!.setError(getString(R.string.email_validation))
            } else if (!Utilities.isValidEmail(signin_mail!!.text.toString())) {
                signin_mail!!.setError(getString(R.string.not_valid_email))
            } else if (signin_password!!.text.toString().equals("")) {
                signin_password!!.setError(getString(R.string.password_validation))
            } else {
                signIn()
            }
        }
    }

    fun displayMessage(toastString: String) {
        Toast.makeText(context, "" + toastString, Toast.LENGTH_SHORT).show()
    }

    /**
     * The password goes into the JSON body exactly as typed, untrimmed, like the email.
     */
    private fun signIn() {
        if (loadingDialog != null)
            loadingDialog!!.showDialog()
        val jsonObject = JSONObject()
        jsonObject.put("email", signin_mail!!.text.toString())
        jsonObject.put("password", signin_password!!.text.toString())
        val url = "https://demo.taxiapp.example/api/user/signin"
        Utilities.PrintAPI_URL(url, jsonObject.toString())

        val jsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
            if (loadingDialog != null && loadingDialog!!.isShowing)
                loadingDialog!!.hideDialog()
            Utilities.printAPI_Response(response.toString())
            // optString stores "" for any field the reply lacks; FragmentHome later joins
            // token_type and access_token with a space into its Authorization header.
            SharedHelper.putKey(context, "access_token", response.optString("access_token"))
            SharedHelper.putKey(context, "token_type", response.optString("token_type"))
            // ActivityBegin compares this exact string on the next launch to skip the entry
            // screen.
            SharedHelper.putKey(context, "loggedIn", "true")
            val intent = Intent(context, MainActivity::class.java)
            // Empties the task, so Back cannot return to the sign-in or sign-up screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        },
                Response.ErrorListener { error ->
                    if (loadingDialog != null && loadingDialog!!.isShowing)
                        loadingDialog!!.hideDialog()
                    try {
                        val response = error.networkResponse
                        // With no network response, as with a timeout or no connection, the toast
                        // is please_try_again.
                        if (response != null && response.data != null) {
                            try {
                                // Every status needs a JSON body here: a body that does not parse,
                                // even on a 503, throws into the inner catch and shows
                                // something_went_wrong instead.
                                val errorObj = JSONObject(String(response.data))
                                // 400, 401, 405 and 500 show the server's "message", 422 the
                                // trimmed body, 503 reports the server as down.
                                if (response.statusCode == 400 || response.statusCode == 401 || response.statusCode == 405 || response.statusCode == 500) {
                                    displayMessage(errorObj.optString("message"))
                                } else if (response.statusCode == 422) {
                                    // trimMessage gives the first message inside "errors", so
                                    // {"errors":{"email":["Taken."]}} shows "Taken."; a body
                                    // without errors gives "" and then please_try_again.
                                    val message = NTApplication.trimMessage(String(response.data))
                                    if (message != null && message != "") {
                                        displayMessage(message)
                                    } else {
                                        displayMessage(getString(R.string.please_try_again))
                                    }
                                } else if (response.statusCode == 503) {
                                    displayMessage(getString(R.string.server_down))
                                } else {
                                    // Any other status, 404 for instance, shows please_try_again.
                                    displayMessage(getString(R.string.please_try_again))
                                }
                            } catch (e: Exception) {
                                displayMessage(getString(R.string.something_went_wrong))
                            }
                        } else {
                            displayMessage(getString(R.string.please_try_again))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(context, context.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                    }
                }
        ) {
            // These headers carry no Authorization, since no token exists before sign-in.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["X-localization"] = "en"
                headers["Content-Type"] = "application/json"
                headers["X-Requested-With"] = "XMLHttpRequest"
                return headers
            }
        }
        // The request goes on the app-wide queue, which NTApplication creates on first use.
        NTApplication.getInstance().addToRequestQueue(jsonObjectRequest)
    }
}
