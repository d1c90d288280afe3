/*
 * Shows the passenger's payment options and saved cards, lets the user choose cash, add or delete
 * a card, and sends a ride request. When the view is created, the payment-mode request runs; once
 * it succeeds it starts the card-list request, which builds the list adapter. Each delete button
 * opens a confirmation dialog, then sends the delete request, then fetches the card list again.
 * Returning from the add-card screen also refreshes the list. All requests go through the
 * application's Volley queue, use the same stored headers and share one loadingDialog field.
 */
package com.quarezo.passenger.NTFragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.quarezo.passenger.NTActivity.ActivityAddCard
import com.quarezo.passenger.NTActivity.MainActivity
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTModel.CardDetails
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

import java.io.UnsupportedEncodingException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment that is also the single click listener for its buttons and layouts; onClick tells them
 * apart by view id.
 */
class FragmentNavigationPayment : Fragment(), View.OnClickListener {
    var addCard: NTBoldTextView? = null
    var backArrow: ImageView? = null
    var btnPendingDew: NTButton? = null
    var btn_bookLater: NTButton? = null
    var btn_bookNow: NTButton? = null
    /**
     * Card models parsed from the last non-empty card response, in the same order as listItems;
     * the list adapter is built from this list.
     */
    private var cardArrayList: ArrayList<CardDetails>? = null
    var cardSelector: ImageView? = null
    var card_layout: LinearLayout? = null
    var cashLayout: LinearLayout? = null
    var cashSelector: ImageView? = null
    /**
     * Set to "cash" by the payment-mode response or by tapping the cash row; the card and wallet
     * rows never change it.
     */
    var cashstatues: String? = null
    var linear_payment: LinearLayout? = null
    /**
     * Raw card JSON objects from the last non-empty response; row-click positions index into this
     * list.
     */
    var listItems: ArrayList<JSONObject>? = null
    /**
     * Shared by every request below: each request replaces it with a new dialog, so a callback's
     * hide call acts on whichever dialog was created last.
     */
    var loadingDialog: LoadingDialog? = null
    /**
     * Both this and hostActivity are set to the host activity in onCreateView; the header
     * builders, dialogs and toasts read them later.
     */
    var mycontext: Context? =null
    var hostActivity: Activity? =null
    var paymentAdapter: NewPaymentListAdapter? = null
    var rv_cardList: ListView? = null
    var walletLayout: LinearLayout? = null
    var walletSelector: ImageView? = null
    /**
     * Request code passed to startActivityForResult and compared in onActivityResult; any value
     * unique within this fragment would work.
     */
    private val ADD_CARD_CODE = 435

    var utils = Utilities()
    /**
     * Reset to an empty object after a successful delete; this property and the deleteCard
     * function share a name, and Kotlin tells them apart by the call parentheses.
     */
    var deleteCard = JSONObject()

    /**
     * Wires every view, hides both booking buttons and starts the payment-mode fetch, which later
     * chains into the card fetch.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView: View = inflater.inflate(R.layout.fragment_payment, container, false)
        // The root view must hold focus for its key listener to receive key events at all.
        rootView.isFocusableInTouchMode = true
        rootView.requestFocus()
        // Returning false consumes no key, so Back and other keys fall through to the host's
        // default handling.
        rootView.setOnKeyListener(View.OnKeyListener { _, _, _ -> false })
        mycontext = getActivity()
        hostActivity = getActivity()
        btn_bookNow = rootView.findViewById<NTButton>(R.id.btn_bookNow)
        btn_bookLater = rootView.findViewById<NTButton>(R.id.btn_bookLater)
        // Both booking buttons start hidden, although their click listeners are still registered
        // below.
        btn_bookNow!!.visibility = View.GONE
        btn_bookLater!!.visibility = View.GONE
        linear_payment = rootView.findViewById<LinearLayout>(R.id.linear_payment)
        addCard = rootView.findViewById<NTBoldTextView>(R.id.addCard)
        backArrow = rootView.findViewById<ImageView>(R.id.backArrow)
        rv_cardList = rootView.findViewById<ListView>(R.id.rv_cardList)
        cashSelector = rootView.findViewById<ImageView>(R.id.cashSelector)
        cardSelector = rootView.findViewById<ImageView>(R.id.cardSelector)
        walletSelector = rootView.findViewById<ImageView>(R.id.walletSelector)
        cashLayout = rootView.findViewById<LinearLayout>(R.id.cash_layout)
        card_layout = rootView.findViewById<LinearLayout>(R.id.card_layout)
        walletLayout = rootView.findViewById<LinearLayout>(R.id.wallet_layout)
        addCard!!.setOnClickListener(this)
        btn_bookNow!!.setOnClickListener(this)
        btn_bookLater!!.setOnClickListener(this)
        backArrow!!.setOnClickListener(this)
        cashLayout!!.setOnClickListener(this)
        card_layout!!.setOnClickListener(this)
        walletLayout!!.setOnClickListener(this)
        btnPendingDew = rootView.findViewById<NTButton>(R.id.btnPendingDew)
        btnPendingDew!!.setOnClickListener(this)
        // A row click parses that row's JSON from listItems again and logs it; no selection is
        // stored and the result is discarded.
        rv_cardList!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            try {
                JSONObject(listItems!![position].toString() + "")
                Utilities.print("MyTest", listItems!![position].toString() + "")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Reading this property runs its getter, which sends the payment-mode request; the
        // property has no value to use.
        availablePaymentMode
        return rootView
    }

    /**
     * The result comes back in onActivityResult under ADD_CARD_CODE.
     */
    private fun GoToAddCard() {
        startActivityForResult(Intent(hostActivity, ActivityAddCard::class.java), ADD_CARD_CODE)
    }

    /**
     * Refreshes the card list only when the add-card screen returns RESULT_OK with the boolean
     * extra "isAdded" set; a cancel or a false flag leaves the list unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ADD_CARD_CODE && resultCode == Activity.RESULT_OK) {
            if (data!!.getBooleanExtra("isAdded", false)) {
                // Reading cardList sends the card request and rebuilds the adapter when the reply
                // arrives.
                cardList
            }
        }
    }

    /**
     * Each branch returns right after handling its view; ids not listed here do nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.addCard -> {
                GoToAddCard()
                return
            }
            // Replaces this screen with the pending-due fragment through MainActivity, so the host
            // must be a MainActivity.
            R.id.btnPendingDew -> {
                (requireActivity() as MainActivity).loadFragment(FragmentPendingDue(), "PendingDue")
                return
            }
            R.id.backArrow -> {
                // Pops the back stack of the host activity's fragment manager, the same manager
                // the fragment was loaded with.
                requireActivity().supportFragmentManager.popBackStack()
                return
            }
            // Only a stored "loggedIn" value of "true" (any letter case) sends the trip; otherwise
            // a guest warning is shown and nothing is sent.
            R.id.btn_bookNow -> {
                if (SharedHelper.getKey(requireActivity(), "loggedIn").equals("true", ignoreCase = true)) {
                    sendTripRequest()
                    return
                } else {
                    Utilities.showCustomAlert(getActivity(), Utilities.ALERT_WARNING, "GUEST USER", "Kindly Login to your account for Booking service")
                    return
                }
            }
            // Card payment shows a dialog built from the demo_error string and clears all three
            // selector ticks; cashstatues and the stored key keep their earlier value.
            R.id.card_layout -> {
                Utilities.dispalyDialog(getActivity(), getResources().getString(R.string.app_name), getResources().getString(R.string.demo_error))
                cardSelector!!.visibility = View.GONE
                cashSelector!!.visibility = View.GONE
                walletSelector!!.visibility = View.GONE
                return
            }
            // Cash is stored both in the field and under the "cashstatues" shared key, so other
            // screens can read the choice after this fragment is gone.
            R.id.cash_layout -> {
                cashstatues = "cash"
                SharedHelper.putKey(requireActivity(), "cashstatues", "cash")
                cardSelector!!.visibility = View.GONE
                cashSelector!!.visibility = View.VISIBLE
                walletSelector!!.visibility = View.GONE
                // Also updates the payment-mode label held statically by FragmentHome, so that
                // screen shows the choice without reloading.
                FragmentHome.txt_paymode_mode!!.setText("cash")
                return
            }
            // Wallet handling is the same as card: a dialog, then all ticks cleared, with no
            // stored change.
            R.id.wallet_layout -> {
                Utilities.dispalyDialog(getActivity(), getResources().getString(R.string.app_name), getResources().getString(R.string.demo_error))
                cardSelector!!.visibility = View.GONE
                cashSelector!!.visibility = View.GONE
                walletSelector!!.visibility = View.GONE
                return
            }
            else -> return
        }
    }

    /**
     * Builds the trip body from stored pickup and drop-off values and posts it; on success it
     * restarts MainActivity and finishes the host activity.
     */
    private fun sendTripRequest() {
        // A new dialog replaces whatever loadingDialog held before.
        loadingDialog = LoadingDialog(requireActivity())
        if (loadingDialog != null) {
            loadingDialog!!.showDialog()
        }
        // Any JSONException while filling the body is caught below, and the request is still sent
        // with the fields added so far.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("s_latitude", SharedHelper.getKey(requireActivity(), "s_latitude"))
            jsonObject.put("s_longitude", SharedHelper.getKey(requireActivity(), "s_longitude"))
            jsonObject.put("s_address", SharedHelper.getKey(requireActivity(), "s_address"))
            jsonObject.put("d_latitude", SharedHelper.getKey(requireActivity(), "d_latitude"))
            jsonObject.put("d_longitude", SharedHelper.getKey(requireActivity(), "d_longitude"))
            jsonObject.put("d_address", SharedHelper.getKey(requireActivity(), "d_address"))
            jsonObject.put("message", "")
            jsonObject.put("schedule_date", "")
            jsonObject.put("schedule_time", "")
            // Payment mode is always sent as "CASH", whatever the user selected on this screen.
            jsonObject.put("payment_mode", "CASH")
            // A ride option is sent as 1 only when "1" is stored for it; "0" or nothing sends 0
            if (SharedHelper.getKey(requireActivity(), "handicap_access") != null) {
                if (SharedHelper.getKey(requireActivity(), "handicap_access") == "1") {
                    jsonObject.put("handicap_access", 1)
                } else {
                    jsonObject.put("handicap_access", 0)
                }
            } else {
                jsonObject.put("handicap_access", 0)
            }
            if (SharedHelper.getKey(requireActivity(), "travel_pet") != null) {
                if (SharedHelper.getKey(requireActivity(), "travel_pet") == "1") {
                    jsonObject.put("travel_pet", 1)
                } else {
                    jsonObject.put("travel_pet", 0)
                }
            } else {
                jsonObject.put("travel_pet", 0)
            }
            if (SharedHelper.getKey(requireActivity(), "station_wagon") != null) {
                if (SharedHelper.getKey(requireActivity(), "station_wagon") == "1") {
                    jsonObject.put("station_wagon", 1)
                } else {
                    jsonObject.put("station_wagon", 0)
                }
            } else {
                jsonObject.put("station_wagon", 0)
            }
            if (SharedHelper.getKey(requireActivity(), "fixed_rate") != null) {
                if (SharedHelper.getKey(requireActivity(), "fixed_rate") == "1") {
                    jsonObject.put("fixed_rate", 1)
                } else {
                    jsonObject.put("fixed_rate", 0)
                }
            } else {
                jsonObject.put("fixed_rate", 0)
            }
            if (SharedHelper.getKey(requireActivity(), "ladies_only") != null) {
                if (SharedHelper.getKey(requireActivity(), "ladies_only") == "1") {
                    jsonObject.put("ladies_only", 1)
                } else {
                    jsonObject.put("ladies_only", 0)
                }
            } else {
                jsonObject.put("ladies_only", 0)
            }
            if (SharedHelper.getKey(requireActivity(), "booster_seat") != null) {
                if (SharedHelper.getKey(requireActivity(), "booster_seat") == "1") {
                    jsonObject.put("booster_seat", 1)
                } else {
                    jsonObject.put("booster_seat", 0)
                }
            } else {
                jsonObject.put("booster_seat", 0)
            }
            if (SharedHelper.getKey(requireActivity(), "corporate") != null) {
                if (SharedHelper.getKey(requireActivity(), "corporate") == "1") {
                    jsonObject.put("corporate", 1)
                } else {
                    jsonObject.put("corporate", 0)
                }
            } else {
                jsonObject.put("corporate", 0)
            }
            if (SharedHelper.getKey(requireActivity(), "corporate") != null) {
                if (SharedHelper.getKey(requireActivity(), "corporate") == "1") {
                    jsonObject.put("corporate", 1)
                } else {
                    jsonObject.put("corporate", 0)
                }
            } else {
                jsonObject.put("corporate", 0)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Utilities.PrintAPI_URL("https://demo.taxiservice.example/api/user/send/request", jsonObject.toString())
        // On success the loading dialog is hidden before the attachment check, so it does not stay
        // open when the reply comes late.
        val request: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, "https://demo.taxiservice.example/api/user/send/request", jsonObject, object : Response.Listener<JSONObject?> {
            override fun onResponse(response: JSONObject?) {
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
                Utilities.printAPI_Response(response.toString())
                // A reply that comes after the user has left this screen is not shown.
                if (!isAdded) return
                if (response != null) {
                    Utilities.printAPI_Response(response.toString())
                    // After a booking, the stored ride options are reset: handicap access, pet,
                    // station wagon and corporate become "0" and fixed rate becomes "1".
                    SharedHelper.putKey(requireActivity(), "handicap_access", "0")
                    SharedHelper.putKey(requireActivity(), "travel_pet", "0")
                    SharedHelper.putKey(requireActivity(), "station_wagon", "0")
                    SharedHelper.putKey(requireActivity(), "fixed_rate", "1")
                    SharedHelper.putKey(requireActivity(), "corporate", "0")
                    // The server's "message" text goes to a fresh MainActivity; finishing the host
                    // afterwards removes the current screen stack entry.
                    val intent = Intent(getActivity(), MainActivity::class.java)
                    intent.putExtra("message", response.optString("message"))
                    startActivity(intent)
                    requireActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    requireActivity().finish()
                }
            }
        }, object : Response.ErrorListener {
            // Picks a toast by error class. NoConnectionError is checked before NetworkError
            // because in Volley it is a subclass of NetworkError and would otherwise never match.
            override fun onErrorResponse(volleyError: VolleyError) {
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
                try {
                    if (volleyError is TimeoutError) {
                        Toast.makeText(mycontext, mycontext!!.getString(R.string.error_network_timeout), Toast.LENGTH_LONG).show()
                    } else if (volleyError is NoConnectionError) {
                        Toast.makeText(mycontext, mycontext!!.getString(R.string.error_no_network), Toast.LENGTH_LONG).show()
                    } else if (volleyError is AuthFailureError) {
                        Toast.makeText(mycontext, mycontext!!.getString(R.string.error_auth_failure), Toast.LENGTH_LONG).show()
                    } else if (volleyError is ServerError) {
                        Toast.makeText(mycontext, mycontext!!.getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    } else if (volleyError is NetworkError) {
                        Toast.makeText(mycontext, mycontext!!.getString(R.string.error_network), Toast.LENGTH_LONG).show()
                    } else if (volleyError is ParseError) {
                        Toast.makeText(mycontext, mycontext!!.getString(R.string.error_parse), Toast.LENGTH_LONG).show()
                    } else {
                        // Any error type not matched above, for example a plain VolleyError, shows
                        // the generic "Try Again Later" alert; both catch branches show the same
                        // alert.
                        try {
                            utils.showAlert(getActivity(), "Try Again Later")
                        } catch (e: JSONException) {
                            utils.showAlert(getActivity(), "Try Again Later")
                        } catch (e: UnsupportedEncodingException) {
                            utils.showAlert(getActivity(), "Try Again Later")
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures while showing the message itself, such as a null mycontext,
                    // and falls back to a toast.
                    e.printStackTrace()
                    Toast.makeText(getActivity(), resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                }
            }
        }) {
            // Header values are read from SharedHelper when Volley performs the request.
            // Authorization is token_type, a space, then access_token.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val hashMap = HashMap<String, String>()
                hashMap["X-localization"] = SharedHelper.getKey(mycontext!!, "lang")!!
                hashMap["X-Requested-With"] = "XMLHttpRequest"
                val sb = java.lang.StringBuilder()
                sb.append(SharedHelper.getKey(mycontext!!, "token_type"))
                sb.append(" ")
                sb.append(SharedHelper.getKey(mycontext!!, "access_token"))
                hashMap["Authorization"] = sb.toString()
                return hashMap
            }
        }
        // The request runs asynchronously; this method returns at once and the listeners above
        // handle the reply.
        NTApplication.getInstance().addToRequestQueue(request)
    }

    /**
     * Property with a getter that fetches which payment modes the server allows and shows or hides
     * the cash and card sections to match.
     */
    val availablePaymentMode: Unit
        get() {
            loadingDialog = LoadingDialog(requireActivity())
            if (loadingDialog != null) {
                loadingDialog!!.showDialog()
            }
            Utilities.PrintAPI_URL("https://demo.taxiservice.example/api/user/payment_mode", "GET")
            // A null body makes this JsonObjectRequest a GET.
            val request: JsonObjectRequest = object : JsonObjectRequest("https://demo.taxiservice.example/api/user/payment_mode", null, object : Response.Listener<JSONObject?> {
                override fun onResponse(response: JSONObject?) {
                    Utilities.printAPI_Response(response.toString())
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                    if (response != null) {
                        // For example, with {"cash":"1","card":"0"} the cash row is shown and
                        // ticked, while the card row, the add-card link, the card list and the
                        // payment section are hidden and the list is disabled.
                        if (response.optString("cash").equals("1", ignoreCase = true)) {
                            cashstatues = "cash"
                            cashSelector!!.visibility = View.VISIBLE
                            cashLayout!!.visibility = View.VISIBLE
                        } else {
                            cashLayout!!.visibility = View.GONE
                        }
                        if (response.optString("card").equals("1", ignoreCase = true)) {
                            card_layout!!.visibility = View.VISIBLE
                            addCard!!.visibility = View.VISIBLE
                            rv_cardList!!.isEnabled = true
                            linear_payment!!.visibility = View.VISIBLE
                        } else {
                            card_layout!!.visibility = View.GONE
                            addCard!!.visibility = View.GONE
                            rv_cardList!!.isEnabled = false
                            linear_payment!!.visibility = View.GONE
                        }
                        // The wallet row is hidden whatever the response contains.
                        walletLayout!!.visibility = View.GONE
                        // The card list is fetched after every successful mode response, even when
                        // cards are turned off.
                        cardList
                    }
                }
            }, object : Response.ErrorListener {
                // Error handling shared in the same form by the three fetches: with no response
                // body, the error class decides; with a body, the HTTP status decides.
                override fun onErrorResponse(volleyError: VolleyError) {
                    var errorJson: JSONObject
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                    try {
                        val networkResponse = volleyError.networkResponse
                        // Without a body there is no status to read, so only the Volley error type
                        // guides the message; any other type returns silently.
                        if (networkResponse == null || networkResponse.data == null) {
                            if (volleyError is NoConnectionError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                                return
                            } else if (volleyError is NetworkError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                                return
                            } else if (volleyError is TimeoutError) {
                                // A timeout here still goes on to load the card list, as if the
                                // mode check had finished.
                                cardList
                                return
                            } else {
                                return
                            }
                        }
                        // A body that is not JSON makes the parse throw, and the catch below shows
                        // something_went_wrong. For example, 404 with an HTML page gives that
                        // toast, while 404 with a JSON body gives please_try_again.
                        try {
                            errorJson = JSONObject(String(networkResponse.data, Charsets.UTF_8))
                            println("PassengerAPI response error : " + volleyError + " " + volleyError.networkResponse + " " + networkResponse.statusCode + " " + errorJson.optString("error"))
                            // 400, 405 and 500 show the server's "message" field, which is empty
                            // when the field is absent; 401 returns without a message.
                            if (networkResponse.statusCode == 400 || networkResponse.statusCode == 405 || networkResponse.statusCode == 500) {
                                displayMessage(errorJson.optString("message"))
                                return
                            } else if (networkResponse.statusCode == 401) {
                                return
                            } else {
                                // A 422 shows the trimmed validation text from
                                // NTApplication.trimMessage when it is non-empty, or else
                                // please_try_again; 503 shows server_down; any other status shows
                                // please_try_again.
                                if (networkResponse.statusCode == 422) {
                                    val trimMessage = NTApplication.trimMessage(String(networkResponse.data, Charsets.UTF_8))
                                    if (trimMessage != null && trimMessage != "") {
                                        displayMessage(trimMessage)
                                        return
                                    }
                                    displayMessage(getString(R.string.please_try_again))
                                    return
                                }
                                if (networkResponse.statusCode == 503) {
                                    displayMessage(getString(R.string.server_down))
                                    return
                                }
                                displayMessage(getString(R.string.please_try_again))
                                return
                            }
                        } catch (e2: Exception) {
                            // If even the fallback toast fails, the exception is printed and a
                            // toast is attempted once more through getActivity().
                            try {
                                displayMessage(getString(R.string.something_went_wrong))
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(getActivity(), resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                                return
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(getActivity(), resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                        return
                    }
                }
            }) {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val hashMap = HashMap<String, String>()
                    hashMap["X-localization"] = SharedHelper.getKey(mycontext!!, "lang")!!
                    hashMap["X-Requested-With"] = "XMLHttpRequest"
                    val sb = java.lang.StringBuilder()
                    sb.append(SharedHelper.getKey(mycontext!!, "token_type"))
                    sb.append(" ")
                    sb.append(SharedHelper.getKey(mycontext!!, "access_token"))
                    hashMap["Authorization"] = sb.toString()
                    return hashMap
                }
            }
            NTApplication.getInstance().addToRequestQueue(request)
        }

    /**
     * Property with a getter that fetches the saved cards and builds a new list adapter from them;
     * each read sends a new request.
     */
    val cardList: Unit
        get() {
            loadingDialog = LoadingDialog(requireActivity())
            if (loadingDialog != null) {
                loadingDialog!!.showDialog()
            }
            Utilities.PrintAPI_URL("https://demo.taxiservice.example/api/user/card", "GET")
            // A JsonArrayRequest with no body is a GET, and the reply must be a top-level JSON
            // array.
            val jsonArrayRequest: JsonArrayRequest = object : JsonArrayRequest("https://demo.taxiservice.example/api/user/card", object : Response.Listener<JSONArray?> {
                override fun onResponse(response: JSONArray?) {
                    val sb = java.lang.StringBuilder()
                    sb.append(" Response Size = ")
                    sb.append(response!!.length())
                    Utilities.printAPI_Response(sb.toString())
                    Utilities.printAPI_Response(response.toString() + " Response Size = " + response.length())
                    // An empty array hides the list; listItems and the adapter are left as they
                    // were.
                    if (response.length() > 0) {
                        // If conversion stops at a non-object element, listItems holds only the
                        // objects before it, and it can be empty even though the array was not.
                        listItems = getArrayListFromJSONArray(response)
                        if (listItems!!.isEmpty()) {
                            rv_cardList!!.visibility = View.GONE
                        } else {
                            rv_cardList!!.visibility = View.VISIBLE
                            cardArrayList = ArrayList()
                            // Each stored object is turned back into text and mapped onto
                            // CardDetails by Gson, so CardDetails field names must match the
                            // response keys.
                            for (cardJson in listItems!!) {
                                var paymentModel = Gson().fromJson(cardJson.toString(), CardDetails::class.java)
                                paymentModel.setSelected("false")
                                paymentModel.setSelected("true")
                                cardArrayList!!.add(paymentModel)
                            }
                            Log.e("", "onResponse: " + cardArrayList)
                            // A new adapter is built on every successful load and replaces the
                            // previous one on the ListView.
                            paymentAdapter = NewPaymentListAdapter(requireContext(), cardArrayList!!, requireActivity())
                            rv_cardList!!.adapter = paymentAdapter
                        }
                    } else {
                        rv_cardList!!.visibility = View.GONE
                    }
                    // The dialog is hidden only after the list is rebuilt, unlike the other
                    // success handlers, which hide it first.
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                }
            }, object : Response.ErrorListener {
                // Same status handling as the payment-mode error listener, except for a timeout
                // without a body.
                override fun onErrorResponse(volleyError: VolleyError) {
                    var errorJson: JSONObject
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                    try {
                        val networkResponse = volleyError.networkResponse
                        // No status is available here, so the message depends only on the error
                        // class.
                        if (networkResponse == null || networkResponse.data == null) {
                            if (volleyError is NoConnectionError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                                return
                            } else if (volleyError is NetworkError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                                return
                            } else if (volleyError is TimeoutError) {
                                // A timeout with no response body is reported; the fetch is not
                                // issued again.
                                displayMessage(getString(R.string.error_network_timeout))
                                return
                            } else {
                                return
                            }
                        }
                        // The parse of the error body doubles as the check for a JSON reply; any
                        // failure goes to the something_went_wrong toast.
                        try {
                            errorJson = JSONObject(String(networkResponse.data, Charsets.UTF_8))
                            println("PassengerAPI response error : " + volleyError + " " + volleyError.networkResponse + " " + networkResponse.statusCode + " " + errorJson.optString("error"))
                            if (networkResponse.statusCode == 400 || networkResponse.statusCode == 405 || networkResponse.statusCode == 500) {
                                displayMessage(errorJson.optString("message"))
                                return
                            } else if (networkResponse.statusCode == 401) {
                                return
                            } else {
                                if (networkResponse.statusCode == 422) {
                                    val trimMessage = NTApplication.trimMessage(String(networkResponse.data, Charsets.UTF_8))
                                    if (trimMessage != null && trimMessage != "") {
                                        displayMessage(trimMessage)
                                        return
                                    }
                                    displayMessage(getString(R.string.please_try_again))
                                    return
                                }
                                if (networkResponse.statusCode == 503) {
                                    displayMessage(getString(R.string.server_down))
                                    return
                                }
                                displayMessage(getString(R.string.please_try_again))
                                return
                            }
                        } catch (e2: Exception) {
                            try {
                                displayMessage(getString(R.string.something_went_wrong))
                                return
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(getActivity(), resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                                return
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(getActivity(), resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                        return
                    }
                }
            }) {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val hashMap = HashMap<String, String>()
                    hashMap["X-localization"] = SharedHelper.getKey(mycontext!!, "lang")!!
                    hashMap["X-Requested-With"] = "XMLHttpRequest"
                    val sb = java.lang.StringBuilder()
                    sb.append(SharedHelper.getKey(mycontext!!, "token_type"))
                    sb.append(" ")
                    sb.append(SharedHelper.getKey(mycontext!!, "access_token"))
                    hashMap["Authorization"] = sb.toString()
                    return hashMap
                }
            }
            NTApplication.getInstance().addToRequestQueue(jsonArrayRequest)
        }

    /**
     * Copies each element of the array into a list. Null input gives an empty list. A non-object
     * element ends the copy and keeps what came before it: [{"a":1},{"b":2},5] returns two
     * objects.
     */
    private fun getArrayListFromJSONArray(jsonArray: JSONArray?): ArrayList<JSONObject> {
        var list = ArrayList<JSONObject>()
        if (jsonArray != null) {
            try {
                val length = jsonArray.length()
                // getJSONObject throws at the first element that is not an object; the catch is
                // outside the loop, so no later element is read.
                for (i in 0 until length) {
                    list.add(jsonArray.getJSONObject(i))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return list
    }

    /**
     * The dialog cannot be cancelled by Back or by tapping outside it, so only Yes or No closes
     * it. Yes deletes the card whose id was captured when the row was bound.
     */
    internal fun DeleteCardDailog(cardId: String) {
        // mycontext must already be set by onCreateView; the cast fails if it is still null.
        val builder = AlertDialog.Builder(mycontext as Context, R.style.NTDialogTheme)
        builder.setMessage(getString(R.string.are_you_sure)).setCancelable(false).setPositiveButton(getString(R.string.yes), object : android.content.DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                deleteCard(cardId)
            }
        }).setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        builder.create().show()
    }

    /**
     * Posts a delete for one card id and, on success, reloads the list from the server instead of
     * removing the row locally.
     */
    fun deleteCard(cardId: String) {
        loadingDialog = LoadingDialog(requireActivity())
        if (loadingDialog != null) {
            loadingDialog!!.showDialog()
        }
        val jsonObject = JSONObject()
        try {
            // The body carries "_method":"DELETE" while the request itself is a POST, so the
            // server reads the verb from the body.
            jsonObject.put("card_id", cardId)
            jsonObject.put("_method", "DELETE")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Utilities.PrintAPI_URL("https://demo.taxiservice.example/api/user/card/destory", jsonObject.toString())
        val request: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, "https://demo.taxiservice.example/api/user/card/destory", jsonObject, object : Response.Listener<JSONObject?> {
            override fun onResponse(response: JSONObject?) {
                Utilities.printAPI_Response(response.toString())
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
                // Reloading from the server keeps listItems, cardArrayList and the adapter in step
                // with the server after the card is removed.
                cardList
                deleteCard = JSONObject()
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(volleyError: VolleyError) {
                var errorJson: JSONObject
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
                try {
                    val networkResponse = volleyError.networkResponse
                    if (networkResponse == null || networkResponse.data == null) {
                        if (volleyError is NoConnectionError) {
                            displayMessage(getString(R.string.oops_connect_your_internet))
                            return
                        } else if (volleyError is NetworkError) {
                            displayMessage(getString(R.string.oops_connect_your_internet))
                            return
                        } else if (volleyError is TimeoutError) {
                            // A timeout with no response body reloads the card list, which shows
                            // whether the delete went through, instead of sending it again.
                            cardList
                            return
                        } else {
                            return
                        }
                    }
                    // Same status routing as the fetches, except that 400, 405 and 500 also accept
                    // an "error" field when "message" is missing.
                    try {
                        errorJson = JSONObject(String(networkResponse.data, Charsets.UTF_8))
                        println("PassengerAPI response error : " + volleyError + " " + volleyError.networkResponse + " " + networkResponse.statusCode + " " + errorJson.optString("error"))
                        if (networkResponse.statusCode == 400 || networkResponse.statusCode == 405 || networkResponse.statusCode == 500) {
                            // getString throws when "message" is absent, which sends control to
                            // the "error" field. For example, a 400 with {"error":"Card not
                            // found"} shows that text.
                            try {
                                displayMessage(errorJson.getString("message"))
                            } catch (e: Exception) {
                                displayMessage(errorJson.optString("error"))
                            }
                            Utilities.print("MyTest", "" + errorJson.toString())
                            return
                        } else if (networkResponse.statusCode == 401) {
                            return
                        } else {
                            if (networkResponse.statusCode == 422) {
                                val trimMessage = NTApplication.trimMessage(String(networkResponse.data, Charsets.UTF_8))
                                if (trimMessage != "" && trimMessage != null) {
                                    displayMessage(trimMessage)
                                    return
                                }
                                displayMessage(getString(R.string.please_try_again))
                                return
                            }
                            if (networkResponse.statusCode == 503) {
                                displayMessage(getString(R.string.server_down))
                                return
                            }
                            displayMessage(getString(R.string.please_try_again))
                            return
                        }
                    } catch (e3: Exception) {
                        try {
                            displayMessage(getString(R.string.something_went_wrong))
                            return
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Toast.makeText(getActivity(), resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                            return
                        }
                    }
                } catch (exc: Exception) {
                    exc.printStackTrace()
                    Toast.makeText(getActivity(), resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                    return
                }
            }
        }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val hashMap = HashMap<String, String>()
                hashMap["X-localization"] = SharedHelper.getKey(mycontext!!, "lang")!!
                hashMap["X-Requested-With"] = "XMLHttpRequest"
                val sb = java.lang.StringBuilder()
                sb.append(SharedHelper.getKey(mycontext!!, "token_type"))
                sb.append(" ")
                sb.append(SharedHelper.getKey(mycontext!!, "access_token"))
                hashMap["Authorization"] = sb.toString()
                return hashMap
            }
        }
        NTApplication.getInstance().addToRequestQueue(request)
    }

    /**
     * Short toast on the host activity; all error paths except the trip request's use it.
     */
    fun displayMessage(message: String?) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Inner class, so each row's delete button can call DeleteCardDailog on this fragment. Its own
     * mycontext parameter hides the fragment field of the same name inside the adapter.
     */
    inner class NewPaymentListAdapter(var mycontext: Context, var list: List<CardDetails>, var activity: Activity) : ArrayAdapter<CardDetails>(mycontext, R.layout.payment_list_item, list) {
        var utils: Utilities

        /**
         * Inflates a new row on every call and does not reuse convertView; any failure while
         * binding is printed and the row is returned partly filled.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The adapter's own context, not the fragment's, supplies the inflater.
            val inflater = mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val itemView = inflater.inflate(R.layout.payment_list_item, parent, false)
            val paymentTypeImg = itemView.findViewById<ImageView>(R.id.paymentTypeImg)
            val btnDeleteCard = itemView.findViewById<ImageView>(R.id.btnDeleteCard)
            val cardNumber = itemView.findViewById<NTTextView>(R.id.cardNumber)
            try {
                // Brand is matched without regard to case: "MASTER" and "MASTRO" get the black
                // card icon and "Visa" gets the Visa icon. Any other brand keeps the image set in
                // the row layout.
                if (list[position].getBrand().equals("MASTER", ignoreCase = true)) {
                    paymentTypeImg.setImageResource(R.drawable.icon_card_black)
                } else if (list[position].getBrand().equals("MASTRO", ignoreCase = true)) {
                    paymentTypeImg.setImageResource(R.drawable.icon_card_black)
                } else if (list[position].getBrand().equals("Visa", ignoreCase = true)) {
                    paymentTypeImg.setImageResource(R.drawable.visa)
                }
                // Only the last four digits are shown; for example, "4242" becomes "xxxx - xxxx -
                // xxxx - 4242".
                val maskedNumber = StringBuilder()
                maskedNumber.append("xxxx - xxxx - xxxx - ")
                maskedNumber.append(list[position].getLast_four())
                cardNumber.setText(maskedNumber.toString())
                // The lambda captures this row's position, so the id is read from the list when
                // the button is tapped.
                btnDeleteCard.setOnClickListener(View.OnClickListener { DeleteCardDailog(list[position].getCard_id()) })
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return itemView
        }

        /**
         * Runs after the constructor properties are set and fills utils.
         */
        init {
            utils = Utilities()
        }
    }

    /**
     * RecyclerView adapter that inflates rows from the card list layout and finds each row's
     * delete image.
     */
    internal inner class PaymentCardAdapter(private val activity: FragmentActivity) : RecyclerView.Adapter<PaymentCardAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
            return MyViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_card_list, viewGroup, false))
        }

        override fun onBindViewHolder(myViewHolder: MyViewHolder, i: Int) {
            myViewHolder.img_delete.setOnClickListener(View.OnClickListener { })
        }

        /**
         * Reports a fixed count of two rows, whatever data the fragment holds.
         */
        override fun getItemCount(): Int {
            return 2
        }

        /**
         * Holds the delete image found in each inflated row, so the view lookup runs once per row.
         */
        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var img_delete: ImageView = view.findViewById(R.id.img_delete)
        }
    }
}
