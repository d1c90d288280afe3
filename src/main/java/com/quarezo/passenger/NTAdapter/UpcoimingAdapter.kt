/*
 * Lists trip rows from a JSON array in a RecyclerView and runs the cancel flow for a single row. A
 * tap on a row's cancel button saves that row's id in the shared id field and opens a confirm
 * dialog. OK on that dialog opens a reason dialog, and submitting the reason calls cancelRequest,
 * which posts the saved id and reason through Volley. On success the current activity is swapped
 * for MainActivity carrying the server's message. Errors show alerts that depend on the kind of
 * failure and the HTTP status.
 */
package com.quarezo.passenger.NTAdapter

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.quarezo.passenger.NTActivity.MainActivity
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTEditText
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

import org.json.JSONArray
import org.json.JSONObject

class UpcoimingAdapter : RecyclerView.Adapter<UpcoimingAdapter.MyViewHolder> {
    private val activity: FragmentActivity
    private val jsonArray:JSONArray
    /**
     * Server id of the row whose cancel button was tapped last; it stays null until a tap and is
     * read later by cancelRequest as request_id.
     */
    var id:String? = null
    var context:Context? = null

    var utils:Utilities = Utilities()

    /**
     * Built in the constructor from the activity; cancelRequest shows it before sending, and both
     * Volley listeners hide it.
     */
    var loadingDialog: LoadingDialog? = null

    constructor(activity:FragmentActivity, jsonArray:JSONArray):super(){
        this.jsonArray = jsonArray
        this.activity = activity
        loadingDialog = LoadingDialog(activity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.custom_coiming_trip, parent, false))
    }

    /**
     * Every row field is read with optString, so a missing key shows an empty string instead of
     * throwing.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        Utilities.printAPI_Response("aRRAY sIZE = "+jsonArray.length())

        holder.saddress.text = jsonArray!!.optJSONObject(position).optString("s_address")
        holder.daddress.text = jsonArray!!.optJSONObject(position).optString("d_address")
        holder.car_name.text = jsonArray!!.optJSONObject(position).optString("name")
        // The match ignores case, so "completed" and "Completed" both count; completed trips turn
        // green, hide cancel and date from finished_at.
        if(jsonArray.optJSONObject(position).optString("status").equals("COMPLETED", true)){
            holder.statues.setTextColor(Color.parseColor("#09ac3d"))
            holder.statues.text = jsonArray!!.optJSONObject(position).optString("status")
            holder.cancel.visibility = View.GONE
            holder.tripDate.setText("Date : "+utils.parseDateToddMMyyyy(jsonArray!!.optJSONObject(position).optString("finished_at")))
        }else {
            // optString turns a JSON null into the text "null", so both "" and "null" mean no
            // schedule and the date falls back to created_at; for example {"schedule_at": null}
            // gives "null", which uses created_at.
            if(jsonArray.optJSONObject(position).optString("schedule_at").equals("", true) || jsonArray.optJSONObject(position).optString("schedule_at").equals("null", true)){
                holder.tripDate.setText("Date : "+utils.parseDateToddMMyyyy(jsonArray!!.optJSONObject(position).optString("created_at")))
            }else {
                holder.tripDate.setText("Date : "+utils.parseDateToddMMyyyy(jsonArray!!.optJSONObject(position).optString("schedule_at")))
            }
            // Visibility and colour are set in both branches because holders are recycled and
            // would otherwise keep the values of an earlier row.
            holder.cancel.visibility = View.VISIBLE
            holder.statues.setTextColor(holder.itemView.context.resources.getColor(R.color.text_dark))
            holder.statues.text = jsonArray!!.optJSONObject(position).optString("status")
        }

        holder.booking_id.setText("Booking Id : "+ jsonArray!!.optJSONObject(position).optString("booking_id"))


        // The listener captures this bind's position; id is assigned right after the dialog is
        // shown, which is before the user can press OK, so cancelRequest sees this row's id.
        holder.cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showCancelAlert()
                id = jsonArray.optJSONObject(position).optString("id")
            }
        })
    }

    /**
     * One row per array element; an empty array shows no rows.
     */
    override fun getItemCount(): Int {
        return jsonArray.length()
    }


    /**
     * Looks up the row's views once per inflated layout, so binds only set their contents.
     */
    inner class MyViewHolder : RecyclerView.ViewHolder {
        var edit: NTButton? = null
        var cancel: NTButton
        var saddress: NTTextView
        var daddress: NTTextView
        var statues: NTBoldTextView
        var car_name: NTBoldTextView
        var tripDate: NTBoldTextView
        var booking_id: NTBoldTextView
        constructor(itemView: View):super(itemView){
            saddress = itemView.findViewById(R.id.srcAddress) as NTTextView
            daddress = itemView.findViewById(R.id.destAddress) as NTTextView
            statues = itemView.findViewById(R.id.tripstatus) as NTBoldTextView
            car_name = itemView.findViewById(R.id.car_name) as NTBoldTextView
            tripDate = itemView.findViewById(R.id.tripDate) as NTBoldTextView
            booking_id = itemView.findViewById(R.id.booking_id) as NTBoldTextView
            cancel = itemView.findViewById(R.id.cancel) as NTButton
        }
    }


    /**
     * Confirm step with a custom layout; setCancelable(false) means it closes only through one of
     * its two buttons.
     */
    private fun showCancelAlert(){
        val alertDialogBuilder = AlertDialog.Builder(activity!!)
        val dialogView = (activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_alert_dialog, null)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setView(dialogView)

        val alertDialog = alertDialogBuilder.create()

        val tv_alert_title = dialogView.findViewById(R.id.tv_alert_title) as NTTextView
        val tv_alert_desc = dialogView.findViewById(R.id.tv_alert_desc) as NTTextView
        val tv_alert_positive = dialogView.findViewById(R.id.tv_alert_positive) as NTTextView
        val tv_alert_negative = dialogView.findViewById(R.id.tv_alert_negative) as NTTextView

        tv_alert_title.text = activity!!.getString(R.string.cancel_ride)
        tv_alert_desc.text = activity!!.getString(R.string.cancel_ride_desc)

        tv_alert_positive.text = activity!!.getString(R.string.ok)
        tv_alert_negative.text = activity!!.getString(R.string.cancel)

        // OK opens the reason dialog first and then closes this one; the two dialogs are
        // independent, so the order only affects what is on screen.
        tv_alert_positive.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showreasonDialog()
                alertDialog.dismiss()
            }
        })

        tv_alert_negative.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alertDialog.dismiss()
            }
        })

        // The window feature must be requested before show(); the transparent background lets the
        // custom layout draw its own shape.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = alertDialog.getWindow()
        window!!.attributes.windowAnimations = R.style.dialog_animation
        alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.show()
    }

    /**
     * Second step, in which the user types a reason; this dialog can be dismissed with back or an
     * outside tap, and then no request is sent.
     */
    private fun showreasonDialog(){
        val alertDialogBuilder = AlertDialog.Builder(activity, R.style.NTDialogTheme);
        val inflater = LayoutInflater.from(activity);
        val dialogView = inflater.inflate(R.layout.cancel_dialog, null);
        val reason_etxt = dialogView.findViewById(R.id.reason_etxt) as NTEditText
        val submit_btn = dialogView.findViewById(R.id.submit_btn) as NTButton

        alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
            .setTitle(R.string.app_name)
            .setView(dialogView)
            .setCancelable(true)


        val alert = alertDialogBuilder.create()

        // The dialog closes before the request starts; the text is passed as-is, so an empty field
        // sends an empty cancel_reason.
        submit_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                alert.dismiss()
                cancelRequest(reason_etxt.text.toString())

            }
        })

        alert.show()
    }

    /**
     * Sends the cancel call for the saved id; with org.json, putting a null value removes the key,
     * so a null id or reason leaves that field out of the body.
     */
    fun cancelRequest(reason:String?){


        if (loadingDialog != null)
            loadingDialog!!.showDialog()
        val jsonReq = JSONObject()

        try {

            jsonReq.put("request_id", id)
            jsonReq.put("cancel_reason", reason)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        val URL = "https://demo.rides.example/api/user/cancel/request"
        Utilities.PrintAPI_URL(URL, jsonReq.toString())

        // POST with a JSON body; the success listener hides the loader, starts MainActivity with
        // the server's "message" as an extra, and finishes the current activity.
        val jsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, URL,
                jsonReq, Response.Listener { response ->
                Utilities.printAPI_Response(response.toString())
                if (loadingDialog != null && loadingDialog!!.isShowing)
                    loadingDialog!!.hideDialog()
                val intent = Intent(activity, MainActivity::class.java)
                intent.putExtra("message", response.optString("message"))
                activity!!.startActivity(intent)
                activity!!.overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                activity!!.finish()
            }, Response.ErrorListener { error ->

            if (loadingDialog != null && loadingDialog!!.isShowing)
                loadingDialog!!.hideDialog()
            try {
                // With no response body, only connection failures produce an alert; a timeout is
                // silent.
                if (error.networkResponse == null || error.networkResponse.data == null) {

                    if (error is NoConnectionError) {
                        utils.showAlert(activity!!, activity!!.resources.getString(R.string.oops_connect_your_internet))
                    } else if (error is NetworkError) {
                        utils.showAlert(activity!!, activity!!.resources.getString(R.string.oops_connect_your_internet))

                    } else if (error is TimeoutError) {
                        // timeouts show no alert
                    }
                } else {
                    try {
                        // Parses the error body as JSON; if the body is not JSON, the exception is
                        // caught below and the generic something_went_wrong alert is shown.
                        val responseObject = JSONObject(String(error.networkResponse.data))
                        println("PassengerAPI response error : " + error + " " + error.networkResponse + " " + error.networkResponse.statusCode + " " + responseObject.optString("error"))

                        // For 400, 405 and 500 the server's "message" is shown; optString gives ""
                        // when that key is absent.
                        if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 405 || error.networkResponse.statusCode == 500) {
                            try {
                                utils.showAlert(activity!!, responseObject.optString("message"))
                            } catch (e: Exception) {
                                utils.showAlert(activity!!, activity!!.resources.getString(R.string.something_went_wrong))
                            }

                        } else if (error.networkResponse.statusCode == 401) {
                            // unauthorized: no alert is shown

                        } else if (error.networkResponse.statusCode == 422) {
                            // For 422 the raw body goes through trimMessage, and a null or empty
                            // result falls back to please_try_again.
                            val message = NTApplication.trimMessage(String(error.networkResponse.data))
                            if (message != "" && message != null) {
                                utils.showAlert(activity!!, message)
                            } else {
                                utils.showAlert(activity!!, activity!!.resources.getString(R.string.please_try_again))
                            }
                        } else if (error.networkResponse.statusCode == 503) {
                            utils.showAlert(activity!!, activity!!.resources.getString(R.string.server_down))
                        } else {
                            utils.showAlert(activity!!, activity!!.resources.getString(R.string.please_try_again))
                        }
                    } catch (e: Exception) {
                        utils.showAlert(activity!!, activity!!.resources.getString(R.string.something_went_wrong))
                    }
                }
            } catch (exception: Exception) {
                // An outer catch turns any failure while handling the error into a long toast; the
                // nested catch tries once more with the context field.
                try {
                    exception.printStackTrace()
                    Toast.makeText(activity, activity!!.resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(context, context!!.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()

                }

            }
        }) {

            // Each request sends the XMLHttpRequest marker and an Authorization header built from
            // the saved token_type and access_token, joined by one space.
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("X-Requested-With", "XMLHttpRequest")
                params.put("Authorization", SharedHelper.getKey(activity!!, "token_type") + " " + SharedHelper.getKey(activity!!, "access_token"))
                return params
            }
        }

        // Adds the request to the application's shared queue and returns at once; the listeners
        // above run later, when the response arrives.
        NTApplication.getInstance().addToRequestQueue(jsonObjectRequest)
    }



}
