/*
 * Shows the user's referral code, fetched from the user profile endpoint, and lets the user copy
 * it to the clipboard or share it through a send intent. onCreateView inflates the layout and
 * calls Initialization, which binds the views, reads the stored device token and Android ID, wires
 * one shared click listener and starts the profile request. The Volley response callback writes
 * the code into txt_refer_code, and the copy and share actions read the code back from that view.
 * The request's Authorization header is built from the token_type and access_token values saved
 * through SharedHelper.
 */
package com.quarezo.passenger.NTFragment

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.ClipboardManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTActivity.MainActivity
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTHelper.URLHelper
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class FragmentRefer: Fragment() {
    var img_exit: ImageView? = null
    var txt_refer_code: TextView? = null
    var txt_copy_code: NTBoldTextView? = null
    var btn_invite_friends: NTButton? = null
    /**
     * Filled by GetToken with the stored device token, or with a placeholder message when none is
     * stored or reading fails.
     */
    var device_token: String? = null
    var device_UDID: String? = null

    //ProgressBar
    var loadingDialog: LoadingDialog? = null

    /**
     * One listener serves all three clickable views and picks the action by view id; a click on
     * any other view does nothing.
     */
    val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.img_exit -> Back_Arrow()
            R.id.btn_invite_friends -> btn_invite_friends()
            R.id.txt_copy_code -> copyToClipBoard()

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_refer_earn, container, false)
        // The root must be focusable and hold focus, or its key listener below never receives the
        // back key.
        root.isFocusableInTouchMode = true
        root.requestFocus()
        // Consume the back key press on this view
        root.setOnKeyListener { _, keyCode, event ->
            event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
        }
        // Views are bound and the request is started before the root is returned, so the response
        // callback can find txt_refer_code.
        Initialization(root)
        return root
    }

    fun Initialization(view: View) {
        img_exit = view.findViewById<ImageView>(R.id.img_exit)
        txt_refer_code = view.findViewById<TextView>(R.id.txt_refer_code)
        txt_copy_code = view.findViewById<NTBoldTextView>(R.id.txt_copy_code)
        btn_invite_friends = view.findViewById<NTButton>(R.id.btn_invite_friends)
        GetToken()
        Onclick()
        // The request runs asynchronously, so the code text stays empty until the response
        // arrives.
        getreferalcode()

        //ProgressDialog
        loadingDialog = LoadingDialog(requireActivity())
    }

    fun Onclick() {
        img_exit?.setOnClickListener(clickListener)
        btn_invite_friends?.setOnClickListener(clickListener)
        txt_copy_code?.setOnClickListener(clickListener)
    }

    fun copyToClipBoard() {
        // Below API 11 the older android.text.ClipboardManager is used; newer devices get the
        // content ClipboardManager with a ClipData labelled "text".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard = (activity?.getSystemService(Context.CLIPBOARD_SERVICE)) as ClipboardManager
            clipboard.setText(txt_refer_code?.text.toString())
            Toast.makeText(getActivity(), resources.getString(R.string.copy), Toast.LENGTH_LONG).show()

        } else {
            val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = ClipData.newPlainText("text", txt_refer_code?.text.toString())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(getActivity(), resources.getString(R.string.copy), Toast.LENGTH_LONG).show()
        }
    }

    fun btn_invite_friends() {
        try {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND
            // The message embeds whatever the code view currently shows, so it carries an empty
            // code if the profile response has not arrived yet.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Unico is the ride hailing app that pays its drivers more share of the rider fare. Sign up using my code " + txt_refer_code?.text + " for great offers on quality rides" + "\n\n")
            sharingIntent.type = "text/plain"
            // No chooser is used, so if no app handles ACTION_SEND, startActivity throws and the
            // catch block below shows a warning alert instead.
            startActivity(sharingIntent)
        } catch (e: Exception) {
            // The alert is shown only while the fragment is still attached to an activity.
            activity?.let {
                Utilities.showCustomAlert(it,
                        Utilities.ALERT_WARNING,
                        resources.getString(R.string.app_name), resources.getString(R.string.share_error))
            }
            e.printStackTrace()
        }

    }

    fun Back_Arrow() {
        // Leaving goes through the activity's back handling, because the back key itself is
        // consumed on the root view.
        requireActivity().onBackPressed()
    }

    fun getreferalcode() {
        Utilities.PrintAPI_URL(URLHelper.getUserProfile(), "GET")
        // Passing a null body makes Volley send this as a GET.
        val request: JsonObjectRequest = object : JsonObjectRequest(URLHelper.getUserProfile(), null,
                Response.Listener<JSONObject?> { response ->
                    Utilities.printAPI_Response(response.toString())
                    try {
                        // A JSON null comes back from optString as the text "null" and is shown as
                        // empty; for example {"refferal_code":null} clears the view, while
                        // {"refferal_code":"AB12"} shows AB12.
                        if (response?.optString("refferal_code").equals("null", ignoreCase = false)) {
                            txt_refer_code?.text = ""
                        } else {
                            txt_refer_code?.text = response?.optString("refferal_code")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { activity?.let { Toast.makeText(it, it.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show() } }) {
            // Headers for the GET request
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["X-localization"] = "en"
                headers["Content-Type"] = "application/json"
                headers["X-Requested-With"] = "XMLHttpRequest"
                // The value is token type, a space, then access token, for example "Bearer
                // abc123"; while the fragment is detached, each part becomes the text "null".
                headers["Authorization"] = "" + activity?.let { SharedHelper.getKey(it, "token_type") } + " " + activity?.let { SharedHelper.getKey(it, "access_token") }
                return headers
            }
        }
        // The request is sent on the application-wide Volley queue, and its callbacks can fire
        // after the fragment's views are gone.
        NTApplication.getInstance().addToRequestQueue(request)
    }


    fun GetToken() {
        try {
            // A stored token that is empty or null is treated as missing.
            if (SharedHelper.getKey(requireContext(), "device_token") != "" && SharedHelper.getKey(requireContext(), "device_token") != null) {
                device_token = SharedHelper.getKey(requireContext(), "device_token")
                Log.i("TAG", "GCM Registration Token received")
            } else {
                device_token = "COULD NOT GET FCM TOKEN"
                Log.i("TAG", "Failed to complete token refresh: " + device_token)
            }
        } catch (e: Exception) {
            device_token = "COULD NOT GET FCM TOKEN"
            Log.d("TAG", "Failed to complete token refresh", e)
        }

        try {
            // The Android ID comes from secure settings, and any exception while reading it leaves
            // a placeholder message in device_UDID.
            device_UDID = Settings.Secure.getString(getActivity()?.getContentResolver(),
                    Settings.Secure.ANDROID_ID)
            Log.i("TAG", "Device UDID:" + device_UDID)
        } catch (e: Exception) {
            device_UDID = "COULD NOT GET UDID"
            e.printStackTrace()
            Log.d("TAG", "Failed to complete device UDID")
        }
    }

    /**
     * The host is cast to MainActivity to load the fragment, and a failed cast or load is only
     * printed.
     */
    private fun callFrage(fragment: Fragment, aBackStackName: String?) {
        try {
            (context as MainActivity).loadFragment(fragment, aBackStackName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
