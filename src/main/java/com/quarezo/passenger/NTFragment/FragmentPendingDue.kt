/*
 * Shows the passenger's unpaid fare and lets them pay it with a saved card. When the view is
 * created, a GET request loads the due amount and the trip it belongs to. If the server reports a
 * due, the pay panel replaces the error layout and a second request loads saved cards into
 * cardInfoArrayList. Tapping pay opens a single-choice list of those cards, stores the chosen one
 * in cardInfo and posts its id to the pay endpoint, after which the error layout is shown again.
 * All three requests share the loadingDialog field and send the same localization, requested-with
 * and token headers read from SharedHelper.
 */
package com.quarezo.passenger.NTFragment

import android.accounts.NetworkErrorException
import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTModel.CardInfo
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R


import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One fragment holds the whole flow. The Volley callbacks check isAdded before they touch views or
 * resources, but the Ion card callback does not check it.
 */
class FragmentPendingDue : Fragment() {

    /**
     * View fields are null until onViewCreated binds them. The network callbacks dereference them
     * with !!, so the binding must happen before any request is sent.
     */
    var backArrow: ImageView? = null
    var ll_errorLayout: LinearLayout? = null
    var error_title: NTBoldTextView? = null
    var error_description: NTTextView? = null
    var llpayDue : LinearLayout? = null
    var btnPayPendingDue : NTButton? = null
    var tv_ride_status: NTBoldTextView? = null
    var tv_pending_due: NTBoldTextView? = null
    var tv_booking_id: NTTextView? = null
    var tv_booking_date: NTTextView? = null
    var tv_pick_loc: NTTextView? = null
    var tv_drop_loc: NTTextView? = null
    private val currency = ""
    /**
     * Set only in showChooser when Ok is pressed. payPendingDue reads its cardId, so this must be
     * set before that call.
     */
    private var cardInfo: CardInfo? = null 
    /**
     * Created empty in onViewCreated and only appended to by getCards. The pay button checks its
     * size and showChooser builds its rows from it, so both see only cards from a 200 card
     * response.
     */
    private var cardInfoArrayList : ArrayList<CardInfo>? = null
    var utilities = Utilities()
    /**
     * Points at the progress dialog opened most recently. Each request method replaces it with a
     * new LoadingDialog, and each callback hides whatever it points to when the callback runs.
     */
    var loadingDialog     : LoadingDialog? = null

    /**
     * Only inflates the layout. Views are looked up in onViewCreated, once the view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pending_due, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backArrow = view.findViewById<ImageView>(R.id.backArrow)
        ll_errorLayout = view.findViewById<LinearLayout>(R.id.ll_errorLayout)
        error_title = view.findViewById<NTBoldTextView>(R.id.error_title)
        error_description = view.findViewById<NTTextView>(R.id.error_description)
        llpayDue = view.findViewById<LinearLayout>(R.id.llpayDue)
        btnPayPendingDue = view.findViewById<NTButton>(R.id.btnPayPendingDue)
        tv_ride_status = view.findViewById<NTBoldTextView>(R.id.tv_ride_status)
        tv_pending_due = view.findViewById<NTBoldTextView>(R.id.tv_pending_due)
        tv_booking_id = view.findViewById<NTTextView>(R.id.tv_booking_id)
        tv_booking_date = view.findViewById<NTTextView>(R.id.tv_booking_date)
        tv_pick_loc = view.findViewById<NTTextView>(R.id.tv_pick_loc)
        tv_drop_loc = view.findViewById<NTTextView>(R.id.tv_drop_loc)
        // A new empty list each time the view is created. Until getCards gets a 200 response, the
        // pay button sees zero cards.
        cardInfoArrayList = ArrayList<CardInfo>()
        // Started after the views are bound because its success callback writes to them right
        // away.
        getPendingDewDetails()

        // With zero cards an alert asks the user to add one. Otherwise showChooser runs, which
        // builds one row per card and preselects row 0, so it needs at least one card.
        btnPayPendingDue!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (cardInfoArrayList == null || cardInfoArrayList!!.size <= 0) {
                    Utilities.commonAlert(
                        activity,
                        "Add Card to pay your Pending Dues"
                    )
                } else {
                    showChooser()
                }
            }
        })

        backArrow!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Hands back navigation to the hosting activity, which handles it the same way as
                // the system back button.
                requireActivity().onBackPressed()
            }

        })


    }
    /**
     * <h1>getPendingDewDetails</h1>
     * <p>call pending Due details api</p>
     *
     */
    fun getPendingDewDetails() {
            // A new dialog for each call. Both callbacks hide it before they do anything else,
            // including before the isAdded check.
            loadingDialog = LoadingDialog(requireActivity())
            loadingDialog!!.showDialog()

            val url: String = "https://api.rideapp.example/api/user/get_pendingdue"
            Utilities.PrintAPI_URL(
                "${url} ",
                "GET")
            // A Volley GET with no body. The anonymous subclass exists only to override
            // getHeaders.
            val request: JsonObjectRequest =
                object : JsonObjectRequest(Method.GET, url, null, Response.Listener { response ->
                    Utilities.printAPI_Response(response.toString())
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                    // A reply that comes after the user has left this screen is not shown.
                    if (!isAdded) return@Listener

                    if (response != null) {

                        // The message field is compared as text, ignoring case. "0" means no due:
                        // the error layout shows the due title and description, the pay panel is
                        // hidden and no card request is made.
                        if (response.optString("message").equals("0",true)) {
                            ll_errorLayout!!.visibility = View.VISIBLE
                            llpayDue!!.visibility = View.GONE
                            error_title!!.text = resources.getString(R.string.due_title)
                            error_description!!.text = resources.getString(R.string.due_description)
                         } else {
                            ll_errorLayout!!.visibility = View.GONE
                            llpayDue!!.visibility = View.VISIBLE
                            // The amount is the stored currency text followed by due_pending as
                            // text. For example, "$" and "12.50" display as "$12.50". A missing
                            // due_pending adds an empty string.
                            tv_pending_due!!.text = SharedHelper.getKey(requireActivity(),"currency") + response.optString("due_pending")
                            try {
                                // getJSONObject throws JSONException when "data" is missing or is
                                // not an object. That exception is caught below, so the trip rows
                                // keep their earlier text and getCards still runs.
                                if(response.getJSONObject("data") != null && response.getJSONObject("data").length() > 0){
                                    try {
                                        // The first missing key throws and ends this block. Rows
                                        // set before that key show the new values, and rows after
                                        // it keep their earlier text.
                                        tv_ride_status!!.text = "For ${response.getJSONObject("data").getString("status")} Trip"
                                        tv_booking_id!!.text = response.getJSONObject("data").getString("booking_id")
                                        tv_booking_date!!.text = response.getJSONObject("data").getString("created_at")
                                        tv_pick_loc!!.text = response.getJSONObject("data").getString("s_address")
                                        tv_drop_loc!!.text = response.getJSONObject("data").getString("d_address")
                                    }
                                    catch (e :Exception){

                                    }


                                }
                            }catch (e: JSONException){
                                e.printStackTrace()
                            }
                            // Cards are fetched only when a due exists, after the due fields have
                            // been filled.
                            getCards()
                        }
                    }


                }, Response.ErrorListener {error ->
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                    if (!isAdded) return@ErrorListener
                    // An error with a response body is handled by its status code. An error
                    // without a body is handled by its Volley error type, and any other type shows
                    // nothing.
                    var json: String? = null
                    try {
                        val response: NetworkResponse? = error.networkResponse
                        if (response != null && response.data != null) {
                            try {
                                json = String(response.data, charset("UTF-8"))
                                val errorObj = JSONObject(json)
                                println("PassengerAPI response error : " + error + " " + error.networkResponse + " " + response.statusCode + " " + errorObj.optString("error"))
                                // For 400, 405 and 500 the body's message field is shown as a
                                // toast. For example, {"message":"Invalid"} shows "Invalid", and a
                                // body without that field shows an empty toast.
                                if (response.statusCode == 400 || response.statusCode == 405 || response.statusCode == 500) {
                                    displayMessage(errorObj.optString("message"))
                                } else if (response.statusCode == 422) {
                                    // For 422 the whole body goes through
                                    // NTApplication.trimMessage. A null or empty result falls back
                                    // to the generic retry text.
                                    json = NTApplication.trimMessage(String(response.data, charset("UTF-8")))
                                    if (json != "" && json != null) {
                                        displayMessage(json)
                                    } else {
                                        displayMessage(getString(R.string.please_try_again))
                                    }
                                } else if (response.statusCode == 503) {
                                    displayMessage(getString(R.string.server_down))
                                } else {
                                    displayMessage(getString(R.string.please_try_again))
                                }
                            } catch (e: Exception) {
                                // Reached when the body is not valid JSON. JSONObject throws
                                // before any status check, so every status then gets the same
                                // message.
                                displayMessage(getString(R.string.something_went_wrong))
                            }
                        } else if (error is NoConnectionError) {
                            displayMessage(getString(R.string.oops_connect_your_internet))
                            return@ErrorListener
                        } else if (error is NetworkError) {
                            displayMessage(getString(R.string.oops_connect_your_internet))
                            return@ErrorListener
                        } else if (error is TimeoutError) {
                            // A timeout is reported; the request is not sent again.
                            displayMessage(getString(R.string.error_network_timeout))
                        }
                    } catch (e: Exception) {
                        // Catches anything thrown outside the inner try, such as resource lookups,
                        // and falls back to a long toast.
                        e.printStackTrace()
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.something_went_wrong),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }) {
                    @Throws(AuthFailureError::class)
                    public override fun getHeaders(): Map<String, String> {
                        val headers: MutableMap<String, String> = HashMap()
                        // Follows the stored "lang" value, sent empty when none is stored.
                        headers.put("X-localization", SharedHelper.getKey(requireActivity(), "lang")!!)
                        headers.put("X-Requested-With", "XMLHttpRequest")
                        // The value is token_type, a space, then access_token. For example,
                        // "Bearer" and "abc" give "Bearer abc".
                        headers.put(
                            "Authorization", SharedHelper.getKey(
                                requireActivity(), "token_type"
                            ).toString() + " " + SharedHelper.getKey(requireActivity(), "access_token")
                        )
                        return headers
                    }
                }
            // Adds the request to the application-wide Volley queue. Volley delivers both
            // listeners on the main thread, which is why they can update views directly.
            NTApplication.getInstance().addToRequestQueue(request)
        }
    /**
     * <h1>getCards</h1>
     * <p>Get Cards List HTTP Request</p>
     *
     */
    private fun getCards() {
        // Replaces loadingDialog with a new dialog. The due request's dialog was already hidden
        // before this method was called.
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog!!.showDialog()

        val url: String = "https://api.rideapp.example/api/user/card"
        Utilities.PrintAPI_URL(
            url,
            "GET")
        // An Ion request tied to this fragment. withResponse passes both the body string and the
        // HTTP headers to the callback, so the status code can be checked.
        Ion.with(this).load(url)
            .addHeader("X-localization", SharedHelper.getKey(requireActivity(), "lang"))
            .addHeader("X-Requested-With", "XMLHttpRequest")
            .addHeader(
                "Authorization", SharedHelper.getKey(
                    requireActivity(), "token_type"
                ).toString() + " " + SharedHelper.getKey(requireActivity(), "access_token")
            )
            .asString().withResponse().setCallback(FutureCallback<com.koushikdutta.ion.Response<String>> { e, result ->
                if (result != null || e != null) {
                    // The dialog is hidden when a result object or an error arrived. The error
                    // branches below run inside the same check.
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                    if (e != null) {
                        // Any failure but a NetworkErrorException only shows a message, while a
                        // NetworkErrorException calls getCards again, and that opens a new dialog.
                        if (e !is NetworkErrorException) {
                            displayMessage(getString(R.string.please_try_again))
                        }
                        if (e is NetworkErrorException) {
                            getCards()
                        }
                    } else {
                        // Only a 200 response is parsed. Any other status leaves the card list
                        // unchanged and asks the user to try again.
                        if (result.headers.code() == 200) {
                            try {
                                // The body must be a JSON array of card objects. A body that is
                                // not an array throws before the loop and leaves the list as it
                                // was. A throw partway through keeps the cards already added.
                                val resArray = JSONArray(result.result)
                                for (i in 0 until resArray.length()) {
                                    val resObj = resArray.getJSONObject(i)
                                    val info = CardInfo()
                                    // optString returns an empty string for a missing key, so a
                                    // card without last_four still gets a row that shows only the
                                    // mask.
                                    info.cardId = resObj.optString("card_id")
                                    info.cardType = resObj.optString("brand")
                                    info.lastFour=resObj.optString("last_four")
                                    // Cards are appended, never replaced. Each card from the
                                    // response adds one row to the picker.
                                    cardInfoArrayList!!.add(info)
                                }
                            } catch (e1: JSONException) {
                                e1.printStackTrace()
                            }
                        } else {
                            displayMessage(getString(R.string.please_try_again))
                        }
                    }
                }
            })
    }

    /**
     * <h1>payPendingDue</h1>
     * <p>Pay the pending due with the selected card</p>
     *
     */
    private fun payPendingDue(
    ) {
        // Opens its own dialog, replacing the one from getCards, which was hidden when the card
        // list arrived.
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog!!.showDialog()
        val postParams = JSONObject()
        try {
            // The body is {"card_id": id} for the chosen card. cardInfo is null until showChooser
            // sets it, and the !! here is outside the JSONException catch.
            postParams.put("card_id", cardInfo!!.cardId);
        } catch (e: JSONException) {
            e.printStackTrace();
        }

        val url: String = "https://api.rideapp.example/api/user/pay_pendingdue"
        // Logs the URL together with the JSON body instead of an HTTP method.
        Utilities.PrintAPI_URL(
            url,
            postParams.toString())

        // A Volley POST that carries postParams as its JSON body. The subclass overrides
        // getHeaders only.
        val request: JsonObjectRequest =
            object : JsonObjectRequest(Method.POST, url, postParams, Response.Listener { response ->
                if (loadingDialog != null && loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
                Utilities.printAPI_Response(response.toString())
                if (!isAdded) return@Listener

                // Any success reply shows its message field in an alert. The screen then switches
                // to the error layout without fetching the due again, and the title and
                // description texts are left unchanged.
                Utilities.commonAlert(activity,response.optString("message"))
                ll_errorLayout!!.visibility = View.VISIBLE
                llpayDue!!.visibility = View.GONE
            }, Response.ErrorListener {error ->
                var json: String? = null
                try {
                    if (loadingDialog != null && loadingDialog!!.isShowing) {
                        loadingDialog!!.hideDialog()
                    }
                    if (!isAdded) return@ErrorListener
                    val response: NetworkResponse? = error.networkResponse
                    if (response != null && response.data != null) {
                        try {
                            json = String(response.data, charset("UTF-8"))
                            val errorObj = JSONObject(json)
                            println("PassengerAPI response error : " + error + " " + error.networkResponse + " " + response.statusCode + " " + errorObj.optString("error"))
                            if (response.statusCode == 400 || response.statusCode == 405 || response.statusCode == 500) {
                                // Unlike the due request, this shows the body's error field, not
                                // its message field, and it uses an alert instead of a toast.
                                utilities.showAlert(activity, errorObj.optString("error"))
                            } else if (response.statusCode == 401) {
                            } else if (response.statusCode == 422) {
                                // For 422 the whole body goes through NTApplication.trimMessage,
                                // the same way as in the due request, but the text is shown as an
                                // alert.
                                json = NTApplication.trimMessage(
                                    String(
                                        response.data,
                                        charset("UTF-8")
                                    )
                                )
                                if (json != "" && json != null) {
                                    utilities.showAlert(activity, json)
                                } else {
                                    utilities.showAlert(
                                        activity,
                                        getString(R.string.please_try_again)
                                    )
                                }
                            } else if (response.statusCode == 503) {
                                utilities.showAlert(activity, getString(R.string.server_down))
                            } else {
                                utilities.showAlert(
                                    activity,
                                    getString(R.string.please_try_again)
                                )
                            }
                        } catch (e: Exception) {
                            // Reached when the error body is not valid JSON, so no status-specific
                            // text is shown.
                            utilities.showAlert(activity, getString(R.string.something_went_wrong))
                        }
                    } else if (error is NoConnectionError) {
                        // With no response body, the message depends only on the Volley error
                        // type.
                        utilities.showAlert(
                            activity,
                            getString(R.string.oops_connect_your_internet)
                        )
                        return@ErrorListener
                    } else if (error is NetworkError) {
                        utilities.showAlert(
                            activity,
                            getString(R.string.oops_connect_your_internet)
                        )
                        return@ErrorListener
                    } else if (error is TimeoutError) {
                        // The server may or may not have taken the payment.
                        utilities.showAlert(activity, getString(R.string.error_network_timeout))
                    }
                } catch (e: Exception) {
                    // Catches failures outside the inner try, such as resource lookups, and shows
                    // a long toast.
                    e.printStackTrace()
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.something_went_wrong),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }) {
                @Throws(AuthFailureError::class)
                public override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    headers.put("X-localization", SharedHelper.getKey(requireActivity(), "lang")!!)

                    headers.put("X-Requested-With", "XMLHttpRequest")
                    headers.put(
                        "Authorization", SharedHelper.getKey(
                            requireActivity(), "token_type"
                        ).toString() + " " + SharedHelper.getKey(requireActivity(), "access_token")
                    )
                    return headers
                }
            }
        // Sent through the same application-wide queue. The outcome reaches only the two listeners
        // above.
        NTApplication.getInstance().addToRequestQueue(request)
    }

    /**
     * Builds the card picker. Each row hides all but the last four digits, so a card with lastFour
     * "4242" shows as XXXX-XXXX-XXXX-4242.
     */
    private fun showChooser() {

        val items: Array<CharSequence>
        // The pay button calls this only after checking that the list is non-null and non-empty.
        val count = cardInfoArrayList?.size
        // Creating and Building the Dialog
        items = Array(count!!) { i -> ("XXXX-XXXX-XXXX-"+ cardInfoArrayList!![i].lastFour) }


        // android.app.AlertDialog with the app's dialog theme. The cast in the Ok handler depends
        // on this builder type.
        val builder = AlertDialog.Builder(activity,R.style.NTDialogTheme)
        builder.setTitle(getString(R.string.add_money_using))
        // Row 0 starts checked and no item listener is set. The choice is read back from the list
        // view when Ok is pressed.
        builder.setSingleChoiceItems(items, 0, null)

        builder.setPositiveButton("Ok") { dialog, which ->
            dialog.dismiss()
            // The handler's DialogInterface is the AlertDialog built here, which gives access to
            // its list view.
            val alertDialog = dialog as AlertDialog
            val lv = alertDialog.getListView()
            // The checked row's index matches cardInfoArrayList, because the rows were built in
            // list order. Row 0 is preselected, so some row is always checked.
            val checkedItemPosition = lv.checkedItemPosition // list view position

            Log.e("Items clicked===>", "" + checkedItemPosition)
            // The chosen card is stored in the field first, because payPendingDue reads cardInfo
            // and takes no parameters.
            cardInfo =cardInfoArrayList!![checkedItemPosition]
            payPendingDue()

        }
        // Cancel only closes the picker. cardInfo is left as it was and no request is sent.
        builder.setNegativeButton(
            "cancel"
        ) { dialog, which -> dialog.dismiss() }
        builder.show()



    }

    /**
     * Shows a short toast for the due and card requests. The pay request uses alerts instead.
     */
    fun displayMessage(toastString: String?) {
        Toast.makeText(activity, toastString, Toast.LENGTH_SHORT).show()
    }
}
