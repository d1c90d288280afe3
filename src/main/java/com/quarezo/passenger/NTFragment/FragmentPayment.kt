/*
 * Lets the passenger choose how to pay for a ride, manage saved cards and send the trip request.
 * onCreateView wires the views and reads availablePaymentMode. That property's getter fetches
 * which payment modes are enabled, shows or hides the cash and card sections, and then reads
 * cardList. The cardList getter fetches the saved cards into rv_cardList through
 * NewPaymentListAdapter. Taps on rows and sections write cashstatues and str_card_id into fields
 * and SharedHelper, and the book-later dialog fills selected_date, selected_time and
 * booklater_status. sendTripRequest merges those fields with pickup, drop and option keys read
 * from SharedHelper into one POST. The delete icon on a row leads through DeleteCardDailog to
 * deleteCard, which reloads the list when it succeeds.
 */
package com.quarezo.passenger.NTFragment

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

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

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment that both hosts the payment screen and acts as the click listener for its own views and
 * for the book-later dialog, so onClick dispatches on view ids from two layouts.
 */
class FragmentPayment : Fragment(), View.OnClickListener {
    var utils: Utilities = Utilities()
    var addCard: NTBoldTextView? = null
    var btn_bookNow: NTButton? = null
    var btn_bookLater: NTButton? = null
    var btnPendingDew: NTButton? = null
    var backArrow: ImageView? = null
    var cashSelector: ImageView? = null
    var cardSelector: ImageView? = null
    var walletSelector: ImageView? = null
    var exit: ImageView? = null
    var rv_cardList: ListView? = null
    var corporate: ImageView? = null
    var personal: ImageView? = null
    var txt_per_corp: ImageView? = null
    var btnDeleteCard: ImageView? = null
    var selected_date: NTTextView? = null
    var selected_time: NTTextView? = null
    /**
     * Request code that GoToAddCard passes to startActivityForResult and that onActivityResult
     * checks; the two places must use the same value.
     */
    private val ADD_CARD_CODE = 435
    private var cardArrayList: ArrayList<CardDetails>? = null
    var deleteCard = JSONObject()
    /**
     * Raw JSON for each saved card, in the same order as the rows of rv_cardList. The row click
     * looks up card_id by position here, so this list and the adapter's list must be built from
     * the same response, as cardList does.
     */
    var listItems: ArrayList<JSONObject>? = null
    var mycontext: Context? = null
    /**
     * Shared by every request. Each network method creates a new dialog and stores it here, and
     * each callback hides whatever dialog the field holds when that callback runs.
     */
    var loadingDialog: LoadingDialog? = null
    var str_card_id: String? = null
    /**
     * Payment choice that sendTripRequest maps to payment_mode: "card" becomes CARD with card_id,
     * "wallet" becomes WALLET, and any other value, null included, becomes CASH.
     */
    var cashstatues: String? = null
    /**
     * Captured in onCreateView. It is the context for the add-card intent and for the "Booked
     * Later" toast.
     */
    var cachedActivity: Activity? = null
    /**
     * Set when the book-later dialog opens. It supplies the starting date and time for both
     * pickers.
     */
    var calendar: Calendar? = null
    var linear_payment: LinearLayout? = null
    var tick_card: ImageView? = null
    var cashLayout: LinearLayout? = null
    var card_layout: LinearLayout? = null
    var walletLayout: LinearLayout? = null
    var btn_bl_save: NTButton? = null
    var paymentAdapter: NewPaymentListAdapter? = null
    /**
     * Set to true as soon as the book-later dialog opens, before any value is saved. While it is
     * true, sendTripRequest sends the current text of selected_date and selected_time as the
     * schedule.
     */
    var booklater_status = false
    /**
     * mYear through mMinute hold the picker start values copied from calendar just before each
     * picker opens.
     */
    var mYear = 0
    var mMonth = 0
    var mDay = 0
    var mHour = 0
    var mMinute = 0
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_payment, container, false)

        // The root view must be focusable and hold focus to receive key events, or the key
        // listener below would never run.
        view.setFocusableInTouchMode(true)
        view.requestFocus()
        // Swallows the back key release
        view.setOnKeyListener { v, keyCode, event ->
            val action = event.action
            // Only the release of the back key is consumed. The press and every other key return
            // false, so default handling still runs for them.
            if (action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return@setOnKeyListener true
                }
            }
            false
        }
        utils.hideKeypad(activity, view)
        // mycontext is read by every request's getHeaders and by sendTripRequest's error toasts,
        // so it must be set before any request is queued.
        mycontext = activity
        cachedActivity = activity
        btn_bookNow = view.findViewById<NTButton>(R.id.btn_bookNow)
        btn_bookLater = view.findViewById<NTButton>(R.id.btn_bookLater)
        addCard = view.findViewById<NTBoldTextView>(R.id.addCard)
        backArrow = view.findViewById<ImageView>(R.id.backArrow)
        rv_cardList = view.findViewById<ListView>(R.id.rv_cardList)
        cashSelector = view.findViewById<ImageView>(R.id.cashSelector)
        cardSelector = view.findViewById<ImageView>(R.id.cardSelector)
        walletSelector = view.findViewById<ImageView>(R.id.walletSelector)
        linear_payment = view.findViewById<LinearLayout>(R.id.linear_payment)
        cashLayout = view.findViewById<LinearLayout>(R.id.cash_layout)
        card_layout = view.findViewById<LinearLayout>(R.id.card_layout)
        walletLayout = view.findViewById<LinearLayout>(R.id.wallet_layout)
        // Every tap on these views goes to onClick, which tells them apart by view id.
        addCard!!.setOnClickListener(this)
        btn_bookNow!!.setOnClickListener(this)
        btn_bookLater!!.setOnClickListener(this)
        backArrow!!.setOnClickListener(this)
        cashLayout!!.setOnClickListener(this)
        card_layout!!.setOnClickListener(this)
        walletLayout!!.setOnClickListener(this)
        // Returning false lets the click still reach onClick after the keyboard is hidden.
        btn_bookLater!!.setOnTouchListener { v, event ->
            utils.hideKeypad(activity, v)
            false
        }
        // Tapping a saved card records its id, highlights the row and switches the indicators
        // shown below.
        rv_cardList!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent, clickedView, position, id ->
                try {
                    Utilities.print("MyTest", "" + listItems!![position])
                    Utilities.print("MyTest", listItems!![position].getString("card_id"))
                    // The id is stored both in the field and under the "str_card_id" key;
                    // sendTripRequest reads only the field, and only when cashstatues is "card".
                    str_card_id = listItems!![position].getString("card_id")
                    SharedHelper.putKey(
                        requireActivity(),
                        "str_card_id",
                        str_card_id
                    )
                    // Clears the background of every row currently attached to the list, then
                    // highlights the tapped one. For example, with three cards shown, tapping the
                    // second leaves rows 0 and 2 transparent and row 1 light grey.
                    for (i in 0 until parent.childCount) {
                        val child = parent.getChildAt(i)
                        child.setBackgroundColor(Color.TRANSPARENT)
                    }
                    clickedView.setBackgroundColor(Color.LTGRAY)
                    btn_bookNow!!.visibility = View.VISIBLE
                    cardSelector!!.visibility = View.GONE
                    cashSelector!!.visibility = View.VISIBLE
                    cashstatues = "cash"
                    SharedHelper.putKey(requireActivity(), "cashstatues", "cash")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        // Reading this Unit property runs its getter, which starts the payment-mode request; the
        // mention alone triggers the network call.
        availablePaymentMode
        return view
    }

    /*
      Checking out add card result code
    */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list is reloaded only when ActivityAddCard returns RESULT_OK with isAdded true.
        // data!! requires that a result intent is always sent with RESULT_OK.
        if (requestCode == ADD_CARD_CODE && resultCode == Activity.RESULT_OK) {
            // Reading cardList re-runs its getter, which fetches the cards again and replaces the
            // adapter.
            if (data!!.getBooleanExtra("isAdded", false)) cardList
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.addCard -> GoToAddCard()
            R.id.backArrow -> {
                requireActivity().supportFragmentManager.popBackStack()
            }
            // The loggedIn key is compared to "true" ignoring case. Any other value, including a
            // missing key, shows the guest alert and sends nothing.
            R.id.btn_bookNow -> if (SharedHelper.getKey(requireActivity(), "loggedIn")
                    .equals("true", ignoreCase = true)
            ) {
                sendTripRequest()
            } else {
                Utilities.showCustomAlert(
                    activity, Utilities.ALERT_WARNING, "GUEST USER",
                    "Kindly Login to your account for Booking service"
                )
            }
            R.id.img_exit -> requireActivity().onBackPressed()
            R.id.btn_bookLater -> {
                utils.hideKeypad(activity, v)
                booklater_status = true
                // Builds a non-cancelable dialog from the book_later layout, holding the date
                // field, the time field, a save button and a close icon.
                val builder = AlertDialog.Builder(activity)
                val inflater = requireActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater
                val view = inflater.inflate(R.layout.book_later, null)
                builder.setCancelable(false)
                builder.setView(view)
                val alertDialog = builder.create()
                utils.hideKeypad(activity, view)
                // The pickers start from the moment the dialog was opened. calendar is set only
                // here, so the selected_date and selected_time branches below depend on this
                // dialog having been shown first.
                calendar = Calendar.getInstance()
                selected_date = view.findViewById<NTTextView>(R.id.selected_date)
                selected_time = view.findViewById<NTTextView>(R.id.selected_time)
                btn_bl_save = view.findViewById<NTButton>(R.id.savebooking)
                val imgClose = view.findViewById<ImageView>(R.id.img_close)
                // The close and save listeners set here are replaced further down by lambdas, so
                // only the date and time fields end up calling back into onClick.
                selected_time!!.setOnClickListener(this)
                imgClose.setOnClickListener(this)
                selected_date!!.setOnClickListener(this)
                btn_bl_save!!.setOnClickListener(this)
                selected_date!!.setOnTouchListener { view, event ->
                    utils.hideKeypad(activity, view)
                    false
                }
                selected_time!!.setOnTouchListener { view, event ->
                    utils.hideKeypad(activity, view)
                    false
                }
                imgClose.setOnClickListener {
                    alertDialog.dismiss()
                }
                btn_bl_save!!.setOnClickListener(View.OnClickListener {
                    // The date is checked before the time, and only the first empty one is
                    // reported. The dialog stays open until both hold text.
                    if (selected_date!!.text.toString().length == 0) {
                        Toast.makeText(
                            activity,
                            requireActivity().getString(R.string.date_empty),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@OnClickListener
                    }
                    if (selected_time!!.text.toString().length == 0) {
                        Toast.makeText(
                            activity,
                            requireActivity().getString(R.string.time_empty),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@OnClickListener
                    }
                    // Saving sends nothing. It only closes the dialog and hides the book-later
                    // button, and the chosen values wait in the text fields until sendTripRequest
                    // reads them.
                    Toast.makeText(cachedActivity, "Booked Later", Toast.LENGTH_SHORT)
                        .show()
                    alertDialog.dismiss()
                    btn_bookLater!!.visibility = View.GONE
                })
                // The title feature must be requested before show, or the window ignores it.
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                alertDialog.window!!.attributes.windowAnimations = R.style.dialog_animation
                alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                alertDialog.show()
            }
            // Choosing cash records the choice, writes "cash" into FragmentHome's payment-mode
            // label and pops this fragment at once, so the selector changes below are seen only
            // briefly.
            R.id.cash_layout -> {
                cashstatues = "cash"
                SharedHelper.putKey(requireActivity(), "cashstatues", "cash")
                cardSelector!!.visibility = View.GONE
                walletSelector!!.visibility = View.GONE
                cashSelector!!.visibility = View.VISIBLE
                btn_bookNow!!.visibility = View.VISIBLE
                FragmentHome.txt_paymode_mode!!.setText("cash")

                requireActivity().supportFragmentManager.popBackStack()
            }
            // Card selection shows the demo_error dialog and moves the indicator to card. It hides
            // book-now and leaves cashstatues as it was.
            R.id.card_layout -> {
                Utilities.dispalyDialog(
                    activity, resources.getString(R.string.app_name), resources
                        .getString(R.string.demo_error)
                )
                walletSelector!!.visibility = View.GONE
                cardSelector!!.visibility = View.VISIBLE
                cashSelector!!.visibility = View.GONE
                btn_bookNow!!.visibility = View.GONE
            }
            // Wallet selection also shows demo_error and moves the indicator to wallet, but it
            // keeps book-now visible and leaves cashstatues unchanged.
            R.id.wallet_layout -> {
                Utilities.dispalyDialog(
                    activity, resources.getString(R.string.app_name), resources
                        .getString(R.string.demo_error)
                )
                walletSelector!!.visibility = View.VISIBLE
                cardSelector!!.visibility = View.GONE
                cashSelector!!.visibility = View.GONE
                btn_bookNow!!.visibility = View.VISIBLE
            }
            // Requires calendar, which is set only when the book-later dialog opens. The picker's
            // month is zero-based, so day 5 with monthOfYear 2 is written as "5-3-" followed by
            // the year, without zero padding.
            R.id.selected_date -> {
                utils.hideKeypad(activity, v)
                mYear = calendar!![Calendar.YEAR]
                mMonth = calendar!![Calendar.MONTH]
                mDay = calendar!![Calendar.DAY_OF_MONTH]
                val datePickerDialog = DatePickerDialog(
                    requireActivity(),
                    { datePicker, year, monthOfYear, dayOfMonth ->
                        selected_date!!.text = "$dayOfMonth-" + (monthOfYear + 1) + "-" + year
                    },
                    mYear,
                    mMonth,
                    mDay
                )
                // The minimum is one second before now, so today can still be chosen while earlier
                // days are disabled.
                datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
                datePickerDialog.show()
            }
            R.id.selected_time -> {
                utils.hideKeypad(activity, v)
                // The last argument, true, makes the picker use a 24-hour clock, which matches the
                // HH:mm pattern below.
                mHour = calendar!![Calendar.HOUR_OF_DAY]
                mMinute = calendar!![Calendar.MINUTE]
                val timePickerDialog = TimePickerDialog(
                    activity,
                    TimePickerDialog.OnTimeSetListener { timePicker, hourOfDay, minute ->
                        val time = "$hourOfDay:$minute"
                        val dateFormat = SimpleDateFormat("HH:mm")
                        val newFormat = SimpleDateFormat("HH:mm")
                        try {
                            val date = dateFormat.parse(time)
                            val calltime = "Time Display: " + newFormat.format(date)
                            println(calltime)
                            selected_time!!.text = "" + newFormat.format(date)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }, mHour, mMinute, true
                )
                timePickerDialog.show()
            }
            else -> {}
        }
    }

    /**
     * Builds the booking body from SharedHelper keys and this fragment's fields, then POSTs it. On
     * success the activity is replaced instead of hiding the dialog; on failure the error listener
     * hides it.
     */
    private fun sendTripRequest() {
        val jsonParams = JSONObject()
        try {
            loadingDialog = LoadingDialog(requireActivity())
            loadingDialog!!.showDialog()
            try {
                jsonParams.put("s_latitude", SharedHelper.getKey(requireActivity(), "s_latitude"))
                jsonParams.put("s_longitude", SharedHelper.getKey(requireActivity(), "s_longitude"))
                jsonParams.put("s_address", SharedHelper.getKey(requireActivity(), "s_address"))
                jsonParams.put("d_latitude", SharedHelper.getKey(requireActivity(), "d_latitude"))
                jsonParams.put("d_longitude", SharedHelper.getKey(requireActivity(), "d_longitude"))
                jsonParams.put("d_address", SharedHelper.getKey(requireActivity(), "d_address"))
                jsonParams.put("service_type", SharedHelper.getKey(requireActivity(), "service_type"))
                jsonParams.put("message", SharedHelper.getKey(requireActivity(), "extra_message"))
                // cashstatues is compared with == as a string value; see the field comment for how
                // each value maps to payment_mode.
                if (cashstatues == "card") {
                    jsonParams.put("payment_mode", "CARD")
                    jsonParams.put("card_id", str_card_id)
                } else if (cashstatues == "wallet") {
                    jsonParams.put("payment_mode", "WALLET")
                } else {
                    jsonParams.put("payment_mode", "CASH")
                }
                // Each option key follows the same rule: a missing or empty value is sent as the
                // number 0, anything else as the stored string. For example, travel_pet "" is sent
                // as 0 and "1" is sent as "1".
                if (SharedHelper.getKey(requireActivity(), "handicap_access") == null || SharedHelper.getKey(
                        requireActivity(),
                        "handicap_access"
                    )!!.length == 0
                ) jsonParams.put("handicap_access", 0) else jsonParams.put("handicap_access", SharedHelper.getKey(requireActivity(), "handicap_access"))
                if (SharedHelper.getKey(requireActivity(), "travel_pet") == null || SharedHelper.getKey(
                        requireActivity(),
                        "travel_pet"
                    )!!.length == 0
                ) jsonParams.put("travel_pet", 0) else jsonParams.put("travel_pet", SharedHelper.getKey(requireActivity(), "travel_pet"))
                if (SharedHelper.getKey(requireActivity(), "station_wagon") == null || SharedHelper.getKey(
                        requireActivity(),
                        "station_wagon"
                    )!!.length == 0
                ) jsonParams.put("station_wagon", 0) else jsonParams.put("station_wagon", SharedHelper.getKey(requireActivity(), "station_wagon"))
                if (SharedHelper.getKey(
                        requireActivity(),
                        "fixed_rate"
                    ) == null || SharedHelper.getKey(requireActivity(), "fixed_rate")!!.length == 0
                ) jsonParams.put("fixed_rate", 0) else jsonParams.put("fixed_rate", SharedHelper.getKey(requireActivity(), "fixed_rate"))
                if (SharedHelper.getKey(
                        requireActivity(),
                        "ladies_only"
                    ) == null || SharedHelper.getKey(requireActivity(), "ladies_only")!!.length == 0
                ) jsonParams.put("ladies_only", 0) else jsonParams.put("ladies_only", SharedHelper.getKey(requireActivity(), "ladies_only"))
                if (SharedHelper.getKey(
                        requireActivity(),
                        "booster_seat"
                    ) == null || SharedHelper.getKey(requireActivity(), "booster_seat")!!.length == 0
                ) jsonParams.put("booster_seat", 0) else jsonParams.put("booster_seat", SharedHelper.getKey(requireActivity(), "booster_seat"))
                if (SharedHelper.getKey(requireActivity(), "corporate") == null || SharedHelper.getKey(
                        requireActivity(),
                        "corporate"
                    )!!.length == 0
                ) jsonParams.put("corporate", 0) else jsonParams.put("corporate", SharedHelper.getKey(requireActivity(), "corporate"))
                try {
                    // When book-later was never opened, both schedule fields are sent as empty
                    // strings.
                    if (booklater_status) {
                        jsonParams.put("schedule_date", selected_date!!.text.toString())
                        jsonParams.put("schedule_time", selected_time!!.text.toString())
                    } else {
                        jsonParams.put("schedule_date", "")
                        jsonParams.put("schedule_time", "")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            Utilities.PrintAPI_URL("https://demo.rides.example/api/user/send/request", jsonParams.toString())
            // Anonymous subclass, so getHeaders can add language and auth headers to this POST.
            val tripRequest: JsonObjectRequest =
                object : JsonObjectRequest(
                    Request.Method.POST, "https://demo.rides.example/api/user/send/request",
                    jsonParams, Response.Listener { jsonObject ->
                        Utilities.printAPI_Response(jsonObject.toString())
                        if (jsonObject != null) {
                            Utilities.printAPI_Response(jsonObject.toString())
                            // After a successful booking the option keys go back to their
                            // defaults: fixed_rate becomes "1", the other flags "0", and the extra
                            // message is cleared, so the next booking starts fresh.
                            SharedHelper.putKey(requireActivity(), "handicap_access", "0")
                            SharedHelper.putKey(requireActivity(), "travel_pet", "0")
                            SharedHelper.putKey(requireActivity(), "station_wagon", "0")
                            SharedHelper.putKey(requireActivity(), "fixed_rate", "1")
                            SharedHelper.putKey(requireActivity(), "corporate", "0")
                            SharedHelper.putKey(requireActivity(), "ladies_only", "0")
                            SharedHelper.putKey(requireActivity(), "booster_seat", "0")
                            SharedHelper.putKey(requireActivity(), "extra_message", "")
                            // The server's message field rides along to MainActivity as the
                            // "message" extra, and this activity is finished so back does not
                            // return here.
                            val intent = Intent(activity, MainActivity::class.java)
                            intent.putExtra("message", jsonObject.optString("message"))
                            startActivity(intent)
                            requireActivity().overridePendingTransition(
                                R.anim.slide_in,
                                R.anim.slide_out
                            )
                            requireActivity().finish()
                        }
                    },
                        Response.ErrorListener { error ->
                            if (loadingDialog != null) {
                                if (loadingDialog!!.isShowing) {
                                    loadingDialog!!.hideDialog()
                                }
                            }
                            try {
                                // Volley's NoConnectionError is a subclass of NetworkError, so the
                                // order of these checks decides which message the user sees.
                                if (error is TimeoutError)
                                    Toast.makeText(
                                        mycontext,
                                        mycontext!!.getString(R.string.error_network_timeout),
                                        Toast.LENGTH_LONG
                                    ).show()
                                else if (error is NoConnectionError)
                                    Toast.makeText(
                                        mycontext,
                                        mycontext!!.getString(R.string.error_no_network),
                                        Toast.LENGTH_LONG
                                    ).show()
                                else if (error is AuthFailureError)
                                    Toast.makeText(
                                        mycontext,
                                        mycontext!!.getString(R.string.error_auth_failure),
                                        Toast.LENGTH_LONG
                                    ).show()
                                else if (error is ServerError)
                                    Toast.makeText(
                                        mycontext,
                                        mycontext!!.getString(R.string.error_server_connection),
                                        Toast.LENGTH_LONG
                                    ).show()
                                else if (error is NetworkError)
                                    Toast.makeText(
                                        mycontext,
                                        mycontext!!.getString(R.string.error_network),
                                        Toast.LENGTH_LONG
                                    ).show()
                                else if (error is ParseError)
                                    Toast.makeText(
                                        mycontext,
                                        mycontext!!.getString(R.string.error_parse),
                                        Toast.LENGTH_LONG
                                    ).show()
                                else
                                    utils.showAlert(activity, "Try Again Later")
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                Toast.makeText(
                                    activity,
                                    resources.getString(R.string.something_went_wrong),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }) {
                    // Headers: language from "lang", X-Requested-With, and Authorization built as
                    // token_type, a space, then access_token.
                    @Throws(AuthFailureError::class)
                    override fun getHeaders(): Map<String, String> {
                        val headers: MutableMap<String, String> = HashMap()
                        headers["X-localization"] = SharedHelper.getKey(mycontext!!, "lang")
                        headers["X-Requested-With"] = "XMLHttpRequest"
                        headers["Authorization"] = SharedHelper.getKey(mycontext!!, "token_type") + " " + SharedHelper.getKey(mycontext!!, "access_token")
                        return headers
                    }
                }
            // The request runs on the queue held by the NTApplication instance; responses come
            // back through the listeners above.
            val requestQueue = NTApplication.getInstance()
            // add the request object to the queue to be executed
            requestQueue.addToRequestQueue(tripRequest)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Custom getter with side effects: each read shows a loading dialog and fetches which payment
     * modes are enabled. On success it goes on to cardList.
     */
    val availablePaymentMode: Unit get() {
        loadingDialog = LoadingDialog(
            requireActivity()
        )
        loadingDialog!!.showDialog()
        Utilities.PrintAPI_URL("https://demo.rides.example/api/user/payment_mode", "GET")
        val available_paymodes: JsonObjectRequest =
            object : JsonObjectRequest(
                "https://demo.rides.example/api/user/payment_mode", null,
                Response.Listener { jsonObject ->
                    Utilities.printAPI_Response(jsonObject.toString())
                    if (loadingDialog != null) {
                        if (loadingDialog!!.isShowing) {
                            loadingDialog!!.hideDialog()
                        }
                    }
                    if (jsonObject != null) {
                        // A section is shown only when its key is "1", ignoring case. optString
                        // returns "" for a missing key, so an absent key hides the section.
                        if (jsonObject.optString("cash")
                                .equals("1", ignoreCase = true)
                        ) cashLayout!!.visibility =
                            View.VISIBLE else cashLayout!!.visibility =
                            View.GONE
                        // When card is disabled, the card section, the add-card link and the
                        // payment container are hidden and the list is disabled, though cardList
                        // still runs below.
                        if (jsonObject.optString("card")
                                .equals("1", ignoreCase = true)
                        ) {
                            card_layout!!.visibility =
                                View.VISIBLE
                            addCard!!.visibility = View.VISIBLE
                            rv_cardList!!.isEnabled = true
                            linear_payment!!.visibility = View.VISIBLE
                        } else {
                            card_layout!!.visibility = View.GONE
                            addCard!!.visibility = View.GONE
                            rv_cardList!!.isEnabled = false
                            linear_payment!!.visibility = View.GONE
                        }
                        // The wallet section is hidden on every successful response, whatever the
                        // server returns.
                        walletLayout!!.visibility =
                            View.GONE
                        // Read after the dialog above is hidden, since cardList replaces it.
                        cardList
                    }
                },
                Response.ErrorListener { error: VolleyError ->
                    if (loadingDialog != null) {
                        if (loadingDialog!!.isShowing) {
                            loadingDialog!!.hideDialog()
                        }
                    }
                    try {
                        // With a response body, the status code picks the message: 400, 405 and
                        // 500 show the server's "message", 401 shows nothing, 422 shows the
                        // trimmed body, 503 shows server_down, and anything else shows
                        // please_try_again.
                        val response = error.networkResponse
                        if (response != null && response.data != null) {
                            try {
                                val errorObj = JSONObject(
                                    String(
                                        response.data
                                    )
                                )
                                println(
                                    "PassengerAPI response error : " + error + " " + error.networkResponse + " " + response.statusCode + " "
                                            + errorObj.optString("error")
                                )
                                // optString returns "" when "message" is absent, so the inner
                                // catch here does not handle a missing key.
                                if (response.statusCode == 400 || response.statusCode == 405 || response.statusCode == 500) {
                                    try {
                                        displayMessage(errorObj.optString("message"))
                                    } catch (e: Exception) {
                                        displayMessage(getString(R.string.something_went_wrong))
                                    }
                                } else if (response.statusCode == 401) {
                                } else if (response.statusCode == 422) {
                                    val message = NTApplication.trimMessage(
                                        String(
                                            response.data
                                        )
                                    )
                                    if (message !== "" && message != null) {
                                        displayMessage(message)
                                    } else {
                                        displayMessage(getString(R.string.please_try_again))
                                    }
                                } else if (response.statusCode == 503) {
                                    displayMessage(getString(R.string.server_down))
                                } else {
                                    displayMessage(getString(R.string.please_try_again))
                                }
                            } catch (e: Exception) {
                                displayMessage(getString(R.string.something_went_wrong))
                            }
                        } else {
                            // Without a response body, connection and network errors share one
                            // message, and a timeout shows nothing.
                            if (error is NoConnectionError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                            } else if (error is NetworkError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                            } else if (error is TimeoutError) {
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.something_went_wrong),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }) {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> =
                        HashMap()
                    // The !! means the "lang" key must be stored before this request is sent.
                    headers["X-localization"] =
                        SharedHelper.getKey(
                            mycontext!!,
                            "lang"
                        )!!
                    headers["X-Requested-With"] =
                        "XMLHttpRequest"
                    headers["Authorization"] =
                        "" + SharedHelper.getKey(
                            mycontext!!, "token_type"
                        ) + " " + SharedHelper.getKey(
                            mycontext!!, "access_token"
                        )
                    return headers
                }
            }

        // Adding request to request queue
        NTApplication.getInstance().addToRequestQueue(available_paymodes)
    }

    /**
     * Custom getter with side effects: each read shows a loading dialog, fetches the saved cards
     * and rebuilds the list and adapter from the response.
     */
    val cardList: Unit get() {
        loadingDialog = LoadingDialog(
            requireActivity()
        )
        loadingDialog!!.showDialog()
        Utilities.PrintAPI_URL("https://demo.rides.example/api/user/card", "GET")
        val requestcard: JsonArrayRequest =
            object : JsonArrayRequest(
                "https://demo.rides.example/api/user/card",
                Response.Listener { response ->
                    Utilities.printAPI_Response(" Response Size = " + response.length())
                    Utilities.printAPI_Response(response.toString() + " Response Size = " + response.length())
                    // An empty array hides the list and keeps the old listItems and adapter. A
                    // non-empty one replaces both.
                    if (response.length() > 0) {
                        listItems = getArrayListFromJSONArray(response)
                        if (listItems!!.isEmpty()) {
                            rv_cardList!!.visibility = View.GONE
                        } else {
                            rv_cardList!!.visibility = View.VISIBLE
                            cardArrayList = ArrayList()
                            // Each JSON card is turned into a CardDetails by Gson, so the model's
                            // fields must match the server's keys.
                            for (cardJson in listItems!!) {
                                val detailModel = Gson()
                                    .fromJson(
                                        cardJson.toString(),
                                        CardDetails::class.java
                                    )
                                // Every loaded card is marked selected = "true"; nothing shown
                                // here marks one card over another.
                                detailModel.selected = "true"
                                cardArrayList!!.add(detailModel)
                            }
                            Log.e("", "onResponse: $cardArrayList")
                            // A new adapter is created on each load and replaces the previous one
                            // on the list.
                            paymentAdapter =
                                NewPaymentListAdapter(
                                    requireContext(),
                                    cardArrayList!!,
                                    requireActivity()
                                )
                            rv_cardList!!.adapter = paymentAdapter
                        }
                    } else {
                        rv_cardList!!.visibility = View.GONE
                    }
                    // The dialog is hidden after the list is updated, on both the empty and the
                    // non-empty path.
                    if (loadingDialog != null) {
                        if (loadingDialog!!.isShowing) {
                            loadingDialog!!.hideDialog()
                        }
                    }
                },
                Response.ErrorListener { error: VolleyError ->
                    if (loadingDialog != null) {
                        if (loadingDialog!!.isShowing) {
                            loadingDialog!!.hideDialog()
                        }
                    }
                    try {
                        val response = error.networkResponse
                        if (response != null && response.data != null) {
                            try {
                                val errorObj = JSONObject(
                                    String(
                                        response.data
                                    )
                                )
                                println(
                                    "PassengerAPI response error : " + error + " " + error.networkResponse + " " + response.statusCode + " "
                                            + errorObj.optString("error")
                                )
                                if (response.statusCode == 400 || response.statusCode == 405 || response.statusCode == 500) {
                                    try {
                                        displayMessage(errorObj.optString("message"))
                                    } catch (e: Exception) {
                                        displayMessage(getString(R.string.something_went_wrong))
                                    }
                                } else if (response.statusCode == 401) {
                                } else if (response.statusCode == 422) {
                                    val message = NTApplication.trimMessage(
                                        String(
                                            response.data
                                        )
                                    )
                                    if (message !== "" && message != null) {
                                        displayMessage(message)
                                    } else {
                                        displayMessage(getString(R.string.please_try_again))
                                    }
                                } else if (response.statusCode == 503) {
                                    displayMessage(getString(R.string.server_down))
                                } else {
                                    displayMessage(getString(R.string.please_try_again))
                                }
                            } catch (e: Exception) {
                                displayMessage(getString(R.string.something_went_wrong))
                            }
                        } else {
                            if (error is NoConnectionError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                            } else if (error is NetworkError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                            } else if (error is TimeoutError) {
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.something_went_wrong),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }) {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> =
                        HashMap()
                    headers["X-localization"] =
                        SharedHelper.getKey(
                            mycontext!!,
                            "lang"
                        )!!
                    headers["X-Requested-With"] =
                        "XMLHttpRequest"
                    headers["Authorization"] =
                        "" + SharedHelper.getKey(
                            mycontext!!, "token_type"
                        ) + " " + SharedHelper.getKey(
                            context!!, "access_token"
                        )
                    return headers
                }
            }

        // Adding request to request queue
        NTApplication.getInstance().addToRequestQueue(requestcard)
    }

    /**
     * Opens the add-card screen. Its result comes back to onActivityResult under ADD_CARD_CODE.
     */
    private fun GoToAddCard() {
        startActivityForResult(Intent(cachedActivity, ActivityAddCard::class.java), ADD_CARD_CODE)
    }

    /**
     * Copies a JSONArray into a list. A null array gives an empty list. If getJSONObject throws at
     * some index, the list holds only the earlier elements; for example, if the second of three is
     * not an object, the list holds just the first.
     */
    private fun getArrayListFromJSONArray(jsonArray: JSONArray?): java.util.ArrayList<JSONObject> {
        var aArray = java.util.ArrayList<JSONObject>()
        try {
            if (jsonArray != null) {
                aArray = java.util.ArrayList()
                for (i in 0 until jsonArray.length()) {
                    aArray.add(jsonArray.getJSONObject(i))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return aArray
    }

    /**
     * Inner class, so getView can write the fragment's btnDeleteCard and tick_card fields. After
     * layout those fields point at the most recently built row.
     */
    inner class NewPaymentListAdapter(
        var mycontext: Context,
        var list: List<CardDetails>,
        var activity: Activity
    ) :
        ArrayAdapter<CardDetails>(
            mycontext, R.layout.payment_list_item,
            list
        ) {
        var utils: Utilities
            = Utilities()

        /**
         * A new row is inflated on every call and convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val layoutInflater =
                mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowView = layoutInflater.inflate(R.layout.payment_list_item, parent, false)
            val payment_type_image = rowView.findViewById<ImageView>(R.id.paymentTypeImg)
            btnDeleteCard = rowView.findViewById<ImageView>(R.id.btnDeleteCard)
            tick_card = rowView.findViewById<ImageView>(R.id.img_tick)
            val cardNumber = rowView.findViewById<NTTextView>(R.id.cardNumber)
            try {
                // MASTER and MASTRO, compared ignoring case, get the black card icon and Visa gets
                // the visa icon. Any other brand keeps the layout's default image.
                if (list[position].brand.equals("MASTER", ignoreCase = true)) {
                    payment_type_image.setImageResource(R.drawable.icon_card_black)
                } else if (list[position].brand.equals("MASTRO", ignoreCase = true)) {
                    payment_type_image.setImageResource(R.drawable.icon_card_black)
                } else if (list[position].brand.equals("Visa", ignoreCase = true)) {
                    payment_type_image.setImageResource(R.drawable.visa)
                }
                // Only the last four digits are shown, behind a fixed masked prefix.
                cardNumber.text = "xxxx - xxxx - xxxx - " + list[position].last_four
                // The lambda captures this row's position, so each delete icon asks about its own
                // card.
                btnDeleteCard!!.setOnClickListener { view ->
                    DeleteCardDailog(list[position].card_id)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return rowView
        }
    }

    /*
   Card deletion
   */
    internal fun DeleteCardDailog(cardId: String?) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.NTDialogTheme)
        builder.setMessage(getString(R.string.are_you_sure)).setCancelable(false)
            .setPositiveButton(
                getString(R.string.yes)
            ) { dialogInterface, i -> deleteCard(cardId) }.setNegativeButton(
                getString(
                    R.string.no
                )
            ) { dialog, which -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Removes a card through a POST whose body carries the card id and a _method field of DELETE.
     * On success it reloads the list through cardList.
     */
    fun deleteCard(cardId: String?) {
        loadingDialog = LoadingDialog(
            requireActivity()
        )
        loadingDialog!!.showDialog()
        val jsonParams = JSONObject()
        try {
            jsonParams.put("card_id", cardId)
            jsonParams.put("_method", "DELETE")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Utilities.PrintAPI_URL("https://demo.rides.example/api/user/card/destory", jsonParams.toString())
        val destoryCard: JsonObjectRequest =
            object : JsonObjectRequest(
                Request.Method.POST, "https://demo.rides.example/api/user/card/destory",
                jsonParams, Response.Listener { jsonObject ->
                    Utilities.printAPI_Response(jsonObject.toString())
                    if (loadingDialog != null) {
                        if (loadingDialog!!.isShowing) {
                            loadingDialog!!.hideDialog()
                        }
                    }
                    // The list is reloaded only after the server confirms the deletion, so the
                    // rows keep matching the server.
                    cardList
                    deleteCard = JSONObject()
                },
                Response.ErrorListener { error: VolleyError ->
                    if (loadingDialog != null) {
                        if (loadingDialog!!.isShowing) {
                            loadingDialog!!.hideDialog()
                        }
                    }
                    try {
                        val response = error.networkResponse
                        if (response != null && response.data != null) {
                            try {
                                val errorObj = JSONObject(
                                    String(
                                        response.data
                                    )
                                )
                                println(
                                    "PassengerAPI response error : " + error + " " + error.networkResponse + " " + response.statusCode + " "
                                            + errorObj.optString("error")
                                )
                                // getString throws when "message" is absent, so the fallback shows
                                // the server's "error" field instead.
                                if (response.statusCode == 400 || response.statusCode == 405 || response.statusCode == 500) {
                                    try {
                                        displayMessage(errorObj.getString("message"))
                                    } catch (e: java.lang.Exception) {
                                        displayMessage(errorObj.optString("error"))
                                    }
                                    Utilities.print("MyTest", "" + errorObj.toString())
                                } else if (response.statusCode == 401) {
                                } else if (response.statusCode == 422) {
                                    val message = NTApplication.trimMessage(
                                        String(
                                            response.data
                                        )
                                    )
                                    if (message !== "" && message != null) {
                                        displayMessage(message)
                                    } else {
                                        displayMessage(getString(R.string.please_try_again))
                                    }
                                } else if (response.statusCode == 503) {
                                    displayMessage(getString(R.string.server_down))
                                } else {
                                    displayMessage(getString(R.string.please_try_again))
                                }
                            } catch (e: Exception) {
                                displayMessage(getString(R.string.something_went_wrong))
                            }
                        } else {
                            if (error is NoConnectionError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                            } else if (error is NetworkError) {
                                displayMessage(getString(R.string.oops_connect_your_internet))
                            } else if (error is TimeoutError) {
                                // A timeout without a response calls deleteCard again with the
                                // same id, which shows a new loading dialog and sends the request
                                // again.
                                deleteCard(cardId)
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.something_went_wrong),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }) {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    headers["X-localization"] = SharedHelper.getKey(mycontext!!, "lang")
                    headers["X-Requested-With"] = "XMLHttpRequest"
                    headers["Authorization"] = SharedHelper.getKey(mycontext!!, "token_type") + " " + SharedHelper.getKey(mycontext!!, "access_token")
                    return headers
                }
            }

        // Adding request to request queue
        NTApplication.getInstance().addToRequestQueue(destoryCard)
    }

    /**
     * Short toast on the current activity, used by the error listeners for messages from the
     * server and from resources.
     */
    fun displayMessage(message: String?) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Passes the back action on to the hosting activity.
     */
    fun onBackPressed() {
        requireActivity().onBackPressed()
    }

    /**
     * RecyclerView adapter that builds rows from layout_card_list and reports two items whatever
     * the data. Binding only attaches a click listener to each row's delete icon.
     */
    internal inner class PaymentCardAdapter(private val activity: FragmentActivity) :
        RecyclerView.Adapter<PaymentCardAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
            val itemView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.layout_card_list, viewGroup, false)
            return MyViewHolder(
                itemView
            )
        }

        override fun onBindViewHolder(myViewHolder: MyViewHolder, position: Int) {
            myViewHolder.img_delete.setOnClickListener {
            }
        }

        override fun getItemCount(): Int {
            return 2
        }

        /**
         * Looks up the delete icon once, when the holder is created, so binding does not search
         * the row again.
         */
        inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(
            itemView
        ) {
            var img_delete: ImageView

            init {
                img_delete = itemView.findViewById<ImageView>(R.id.img_delete)
            }
        }
    }

}
