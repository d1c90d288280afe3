/*
 * Shows the signed-in user's promo codes and lets them apply one. onCreateView binds the views,
 * then getPromoCode sends a Volley GET with the saved token and fills a RecyclerView through the
 * inner FragmentOfferAdapter, or shows an empty-state layout instead. Each row's apply button
 * stores its code in the shared promcode field and calls sendToServer, which posts it through Ion.
 * A "promocode_applied" reply reloads the list. Both requests replace the shared loadingDialog,
 * and their callbacks use the view fields, so declarationId must run before any request is
 * started.
 */
package com.quarezo.passenger.NTFragment

import android.accounts.NetworkErrorException
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.JsonObject
import com.koushikdutta.ion.Ion
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

import java.util.concurrent.TimeoutException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FragmentOffers : Fragment() {
    /**
     * Root of the inflated layout, kept so declarationId can look up child views from it.
     */
    var rootview: View? = null
    var backarrow: ImageView? = null
    var ll_errorLayout: LinearLayout? = null
    var loadingDialog: LoadingDialog? = null
    var utils = Utilities()
    /**
     * Code that sendToServer posts, shared with the adapter; null until a row is bound or an apply
     * button is pressed.
     */
    var promcode: String? = null
    /**
     * Replaced with a new adapter over the fresh array on every successful list response.
     */
    var offerAdapter: FragmentOfferAdapter? = null
    var offerRecycleView: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootview = inflater.inflate(R.layout.fragment_offers, container, false)

        // The view must be focusable and hold focus, or the key listener below never receives key
        // events.
        rootview?.let {
            it.isFocusableInTouchMode = true
            it.requestFocus()
            // Consume back-key down events
            it.setOnKeyListener { v, keyCode, event ->
                event.action == KeyEvent.ACTION_DOWN && keyCode ==KeyEvent.KEYCODE_BACK
            }
        }

        // Must come before getPromoCode and the back-arrow listener, because both dereference the
        // view fields with !! and would throw if they were still null.
        declarationId(rootview)

        getPromoCode()

        // Hardware back key-down is swallowed by the listener above, so this arrow is the screen's
        // own way back to the previous entry.
        backarrow!!.setOnClickListener {
            requireActivity().onBackPressed()
        }

        return rootview
    }

    /**
     * Reloads the promo list and rebuilds the adapter. It is called on create and again after a
     * code is applied, and each call creates and shows a new loading dialog.
     */
    private fun getPromoCode() {
        loadingDialog = LoadingDialog(requireActivity())
        if (loadingDialog != null)
            loadingDialog?.showDialog()
        // This GET carries no body; the user comes only from the Authorization header built in
        // getHeaders.
        val requestMethod = Request.Method.GET
        val url = "https://demo.rides.example/api/user/promocode/list"
        Utilities.PrintAPI_URL(url, "GET")
        val jsonObjectRequest: JsonObjectRequest =
            object : JsonObjectRequest(requestMethod, url, null,
                Response.Listener { response ->
                    if (loadingDialog != null)
                        if (loadingDialog?.isShowing!!)
                            loadingDialog?.hideDialog()
                    // The dialog is closed before the isAdded check, so it does not stay on screen
                    // when the fragment has already left.
                    Utilities.printAPI_Response(response.toString())
                    // A list that comes after the user has left this screen is not shown.
                    if (!isAdded) return@Listener

                    try {

                        if (response != null) {
                            // getJSONArray throws JSONException when "promocode" is missing or is
                            // not an array, which sends control to the catch below.
                            val jsonArray = response.getJSONArray("promocode")

                            offerAdapter = FragmentOfferAdapter(requireActivity(), jsonArray)
                            // A vertical, non-reversed layout, so rows appear in the same order as
                            // the server array.
                            offerRecycleView!!.layoutManager = LinearLayoutManager(
                                activity,
                                LinearLayoutManager.VERTICAL,
                                false
                            )
                            offerRecycleView!!.adapter = offerAdapter
                            // itemCount is the array length, so a reply of {"promocode": []} gives
                            // 0 and takes the else branch, which hides the list and shows the
                            // error layout.
                            if (offerAdapter != null && offerAdapter!!.itemCount > 0) {
                                ll_errorLayout!!.visibility = View.GONE
                                offerRecycleView!!.adapter = offerAdapter
                            } else {
                                offerRecycleView!!.visibility = View.GONE
                                ll_errorLayout!!.visibility = View.VISIBLE
                            }
                        } else {
                            offerRecycleView!!.visibility = View.GONE
                            ll_errorLayout!!.visibility = View.VISIBLE
                        }


                    } catch (e: JSONException) {
                        // No "promocode" array: the empty state is shown.
                        e.printStackTrace()
                        offerRecycleView!!.visibility = View.GONE
                        ll_errorLayout!!.visibility = View.VISIBLE
                    }

                }, Response.ErrorListener { error ->
                    if (loadingDialog != null)
                        if (loadingDialog?.isShowing!!)
                            loadingDialog?.hideDialog()
                    if (!isAdded) return@ErrorListener

                    try {
                        // NoConnectionError is a subclass of Volley's NetworkError, so it must be
                        // tested before the NetworkError branch to get its own message. An error
                        // of any other type shows nothing.
                        when (error) {
                            is TimeoutError -> {
                                Toast.makeText(
                                    activity,
                                    requireActivity().getString(R.string.error_network_timeout),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                            is NoConnectionError -> {
                                Toast.makeText(
                                    activity,
                                    requireActivity().getString(R.string.error_no_network),
                                    Toast.LENGTH_LONG
                                )
                                    .show()

                            }
                            is AuthFailureError -> {
                                Toast.makeText(
                                    activity,
                                    requireActivity().getString(R.string.error_auth_failure),
                                    Toast.LENGTH_LONG
                                )
                                    .show()

                            }
                            is ServerError -> {
                                Toast.makeText(
                                    activity,
                                    requireActivity().getString(R.string.error_server_connection),
                                    Toast.LENGTH_LONG
                                )
                                    .show()

                            }
                            is NetworkError -> {
                                Toast.makeText(
                                    activity,
                                    requireActivity().getString(R.string.error_network),
                                    Toast.LENGTH_LONG
                                )
                                    .show()

                            }
                            is ParseError -> {
                                Toast.makeText(
                                    activity,
                                    requireActivity().getString(R.string.error_parse),
                                    Toast.LENGTH_LONG
                                )
                                    .show()

                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(
                            activity,
                            resources.getString(R.string.something_went_wrong),
                            Toast.LENGTH_LONG
                        ).show()
                    }

                }

            ) {

                // Volley calls this when it sends the request, not when the request is built, so
                // the token is read at send time. requireActivity throws if the fragment has
                // detached by then.
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> =
                        java.util.HashMap()
                    // The language here is always "en", while sendToServer reads the saved "lang"
                    // key.
                    headers["X-localization"] = "en"
                    headers["Content-Type"] = "application/json"
                    headers["X-Requested-With"] = "XMLHttpRequest"
                    // The two saved values are joined with one space, so "Bearer" and "abc123"
                    // give "Bearer abc123".
                    headers["Authorization"] =
                        SharedHelper.getKey(
                            requireActivity(),
                            "token_type"
                        ) + " " + SharedHelper.getKey(
                            requireActivity(),
                            "access_token"
                        )
                    return headers
                }
            }
        // The request runs on the app-wide Volley queue, and its listeners are delivered on the
        // main thread, so they can update views directly.
        NTApplication.getInstance().addToRequestQueue(jsonObjectRequest)
    }


    /**
     * Posts the current promcode to the add endpoint through Ion and maps the server's "code"
     * string to an alert. It must be called after promcode has been set, because it reads the
     * field only once, when the body is built.
     */
    private fun sendToServer() {
        loadingDialog = LoadingDialog(requireActivity())
        if (loadingDialog != null)
            loadingDialog?.showDialog()

        val body = JsonObject()
        // Concatenating with "" turns a null promcode into the literal text "null" instead of
        // failing.
        body.addProperty("promocode", "" + promcode)

        Utilities.PrintAPI_URL("https://demo.rides.example/api/user/promocode/add", body.toString())


        Ion.with(this@FragmentOffers)
            .load("https://demo.rides.example/api/user/promocode/add")
            .addHeader(
                "X-localization",
                SharedHelper.getKey(requireContext(), "lang")
            )
            .addHeader("X-Requested-With", "XMLHttpRequest")
            .addHeader(
                "Authorization", SharedHelper.getKey(
                    requireActivity(),
                    "token_type"
                ) + " " + SharedHelper.getKey(requireActivity(), "access_token")
            )
            .setJsonObjectBody(body)
            .asString()
            .withResponse()
            .setCallback { e, result ->
                try {

                    // Closed first in the callback, so the dialog goes away for every outcome
                    // below.
                    if (loadingDialog != null)
                        if (loadingDialog?.isShowing!!)
                            loadingDialog?.hideDialog()
                    if (e != null) {
                        // Only two exception types get handling. NetworkErrorException shows a
                        // toast, and TimeoutException resends the same code with a new dialog; any
                        // other exception ends silently.
                        if (e is NetworkErrorException) {

                            displayMessage(getString(R.string.oops_connect_your_internet))

                        }

                        if (e is TimeoutException) {
                            sendToServer()
                        }
                    } else {
                        // The body is parsed only on HTTP 200; other statuses use the else branch
                        // with the raw result.
                        if (result.headers.code() == 200) {
                            Utilities.print("AddCouponRes", "" + result.result)
                            try {
                                // A 200 reply that is not JSON throws here and is only logged, so
                                // the user sees no alert.
                                val jsonObject = JSONObject(result.result)

                                // optString returns "" when "code" is missing, so such a reply
                                // falls through to the "not valid" alert.
                                if (jsonObject.optString("code") == "promocode_applied") {
                                    utils.showAlert(activity, getString(R.string.coupon_added))
                                    // Reloads the list so it reflects the newly applied code.
                                    getPromoCode()

                                } else if (jsonObject.optString("code") == "promocode_expired") {
                                    utils.showAlert(activity, getString(R.string.expired_coupon))
                                } else if (jsonObject.optString("code") == "promocode_already_in_use") {
                                    utils.showAlert(
                                        activity,
                                        getString(R.string.already_in_use_coupon)
                                    )
                                } else {
                                    utils.showAlert(activity, getString(R.string.not_vaild_coupon))
                                }

                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        } else {
                            if (loadingDialog != null)
                                if (loadingDialog?.isShowing!!)
                                    loadingDialog?.hideDialog()
                            Utilities.print("AddCouponErr", "" + result.result)
                            // A 401 reply is only logged, with no toast; every other non-200
                            // status reports the code as not valid.
                            if (result.headers.code() != 401) {
                                Toast.makeText(
                                    activity,
                                    getString(R.string.not_vaild_coupon),
                                    Toast.LENGTH_SHORT
                                ).show()

                            }
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
    }

    /**
     * Takes the view as a parameter and throws NullPointerException through !! if it is null, so
     * it only works after inflation.
     */
    private fun declarationId(rootview: View?) {
        rootview!!.let {
            ll_errorLayout = rootview.findViewById<LinearLayout>(R.id.ll_errorLayout)
            offerRecycleView = rootview.findViewById<RecyclerView>(R.id.frg_offers_recycleView)
            backarrow = rootview.findViewById<ImageView>(R.id.frg_offer_backArrow)
        }
    }


    /**
     * Inner class, so row clicks can write the fragment's promcode and call sendToServer directly.
     * Every row reads its data from the JSONArray by adapter position.
     */
    inner class FragmentOfferAdapter(
        private val activity: FragmentActivity,
        private val jsonArray: JSONArray
    ) :
        RecyclerView.Adapter<FragmentOfferAdapter.MyViewHolder>() {
        var utils: Utilities = Utilities()
        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            i: Int
        ): MyViewHolder {

            // Inflated with attachToRoot false, because the RecyclerView attaches the row view
            // itself.
            val view = LayoutInflater.from(viewGroup.context).inflate(
                R.layout.layout_offer_list, viewGroup, false
            )

            return MyViewHolder(view)
        }

        override fun onBindViewHolder(
            myViewHolder: MyViewHolder,
            i: Int
        ) {
            // Logs every field of the row before the row is shown.
            Utilities.print(
                "Title: ",
                " Promo Code :" + jsonArray.optJSONObject(i).optString("promo_code") + " Discount: " + jsonArray.optJSONObject(
                    i
                ).optString(
                    "discount"
                ) + " Discount Type: " + jsonArray.optJSONObject(
                    i
                ).optString("discount_type") + " Usage : " + jsonArray.optJSONObject(i)
                    .optString("use_count") + " Starting at :" + jsonArray.optJSONObject(i)
                    .optString(
                        "starting_at"
                    ) + " End at :" + jsonArray.optJSONObject(i).optString(
                    "expiration"
                ) + " Description :" + jsonArray.optJSONObject(i).optString("description")
            )

            myViewHolder.btv_promoTitle.text = jsonArray.optJSONObject(i).optString("promo_code")
            // Read once here and compared below, to choose how the discount amount is formatted.
            val discountType = jsonArray.optJSONObject(i).optString("discount_type")

            // Every bind overwrites promcode; the apply button sets it again to its own row's code
            // before sendToServer posts it.
            promcode = jsonArray.optJSONObject(i).optString("promo_code")
            // The listener captures position i, so pressing a row's button always sends that row's
            // code.
            myViewHolder.btn_apply_promo.setOnClickListener {
                promcode = jsonArray.optJSONObject(i).optString("promo_code")
                sendToServer()
            }


            println("Prococde " + "${jsonArray.optJSONObject(i).optString("promo_code")}")

            // Only the exact string "percent" gives a percentage: discount "10" shows "10 %", and
            // any other type, including a missing one, shows "$ 10".
            if (discountType == "percent") {
                myViewHolder.btv_price.text =
                    jsonArray.optJSONObject(i).optString("discount") + " %"

            } else {
                myViewHolder.btv_price.text =
                    "$ " + jsonArray.optJSONObject(i).optString("discount")
            }
            // Each text is a fixed English label joined with the raw string, for example "Usage
            // Count: 3"; a missing key gives an empty value after the label.
            myViewHolder.btv_usage_count.text =
                "Usage Count: " + jsonArray.optJSONObject(i).optString("use_count")
            myViewHolder.tv_startDate.text =
                "Start : " + jsonArray.optJSONObject(i).optString("starting_at")
            myViewHolder.tv_endDate.text =
                "Expiry : " + jsonArray.optJSONObject(i).optString("expiration")
            myViewHolder.tv_description.text = jsonArray.optJSONObject(i).optString("description")

        }

        /**
         * The row count is the number of entries in the array, so the adapter shows every entry
         * and nothing is filtered out.
         */
        override fun getItemCount(): Int {
            return jsonArray.length()
        }

        /**
         * Looks up each child view once, when the holder is created, so rebinding a recycled row
         * reuses the same references.
         */
        inner class MyViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            var btv_promoTitle: NTBoldTextView = itemView.findViewById(R.id.btv_promoTitle)
            var btn_apply_promo: NTButton = itemView.findViewById(R.id.btn_apply_promo)
            var btv_price: NTBoldTextView = itemView.findViewById(R.id.btv_price)
            var btv_usage_count: NTBoldTextView = itemView.findViewById(R.id.btv_usage_count)
            var tv_startDate: NTTextView = itemView.findViewById(R.id.tv_startDate)
            var tv_endDate: NTTextView = itemView.findViewById(R.id.tv_endDate)
            var tv_description: NTTextView = itemView.findViewById(R.id.tv_description)
        }
    }

    /**
     * Shows a short toast, used here for the no-network case in the apply callback.
     */
    fun displayMessage(msg: String?) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

}
