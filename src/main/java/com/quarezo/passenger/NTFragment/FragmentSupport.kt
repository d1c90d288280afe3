/*
 * Shows a customer-care screen where the user picks an enquiry category from a spinner, types a
 * description and posts it, then sees a list of earlier enquiries with their status. onCreateView
 * binds the views, fills the spinner and immediately calls getEnquiryList, which sends a GET and
 * builds a TicketAdapter from the "message" array. The spinner callback stores the chosen position
 * in enquire_type, and onClick checks it before sendEnquiry posts the description and type. A
 * successful post clears the field and reloads the list. Both requests share the loadingDialog
 * field, send the same language and bearer-token headers, and skip UI work once the fragment is no
 * longer added.
 */
package com.quarezo.passenger.NTFragment

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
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
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own spinner listener and click listener, so the buttons and the spinner all report
 * to onClick and onItemSelected.
 */
class FragmentSupport : Fragment(), AdapterView.OnItemSelectedListener, View.OnClickListener {

    var rootview: View? = null
    var recyclerView: RecyclerView? = null
    var utils = Utilities()
    var spinnerEnquiryType: Spinner? = null
    var enquiryLabel: NTTextView? = null
    /**
     * Spinner labels in position order, with the please-select placeholder at index 0. A label's
     * index is what gets sent as enquire_type, so reordering this array changes the values the
     * server receives.
     */
    var str_enquiry_type = arrayOf<String>()
    var enquire_desc: NTEditText? = null
    /**
     * Replaced by each request, so the listeners hide whichever dialog was created most recently.
     */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Position of the selected spinner item; 0 means the placeholder is still chosen, and onClick
     * then refuses to send.
     */
    var enquire_type = 0
    var btn_sendEnquiry: NTButton? = null
    var btnEnquiry_img: NTButton? = null
    var imgBack: ImageView? = null
    var ticketAdapter: TicketAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootview = inflater.inflate(R.layout.fragment_support, container, false)

        // Focus in touch mode lets the root view receive key events, so the key listener below can
        // see the back key.
        rootview?.isFocusableInTouchMode = true
        rootview?.requestFocus()
        // Consume back key presses delivered to the root view
        rootview?.setOnKeyListener { v: View?, keyCode: Int, event: KeyEvent -> event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK }
        enquiryLabel = rootview?.findViewById<NTTextView>(R.id.enquiryLabel)
        recyclerView = rootview?.findViewById<RecyclerView>(R.id.recyclerView)
        enquire_desc = rootview?.findViewById<NTEditText>(R.id.enquire_desc)
        spinnerEnquiryType = rootview?.findViewById<Spinner>(R.id.spinnerEnquiryType)
        imgBack = rootview?.findViewById<ImageView>(R.id.backArrow)
        btn_sendEnquiry = rootview?.findViewById<NTButton>(R.id.btn_sendEnquiry)
        btnEnquiry_img = rootview?.findViewById<NTButton>(R.id.btnEnquiry_img)
        // The listener is registered before the adapter is set, so the spinner's initial selection
        // also goes through onItemSelected.
        spinnerEnquiryType!!.onItemSelectedListener = this

        // The order here fixes the codes. For example, choosing the lost-property entry gives
        // position 3, so enquire_type 3 is posted and the label switches to its lost-property
        // hint.
        str_enquiry_type = arrayOf(requireActivity().resources.getString(R.string.please_select), requireActivity().resources.getString(R.string.driver_behaviour), requireActivity().resources.getString(R.string.driving_skills), requireActivity().resources.getString(R.string.lost_property), requireActivity().resources.getString(R.string.trip_charges))
        val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, str_enquiry_type)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerEnquiryType!!.adapter = adapter
        imgBack!!.setOnClickListener(this)
        btn_sendEnquiry!!.setOnClickListener(this)
        btnEnquiry_img!!.setOnClickListener(this)
        // The list is fetched on every view creation, so returning to this screen reloads it.
        getEnquiryList()
        return rootview
    }

    /**
     * btnEnquiry_img is registered as a click target but has no branch here, so tapping it has no
     * effect.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.backArrow -> {
                // The keyboard is hidden before navigating back, while the focused view whose
                // window token it needs is still present.
                hidekeyboard()
                requireActivity().onBackPressed()
            }

            // The placeholder type or an empty description shows a toast and sends no request.
            R.id.btn_sendEnquiry -> if (enquire_type == 0) {
                // Index 0 of the labels is the placeholder text itself, reused as the prompt.
                Toast.makeText(activity, str_enquiry_type[0], Toast.LENGTH_LONG).show()
            } else if (enquire_desc!!.text!!.length > 0) {
                sendEnquiry()
            } else {
                Toast.makeText(activity, resources.getString(R.string.enquiry_field), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Records the position for sending and swaps the hint label. Position 0 has no branch, so
     * going back to the placeholder keeps the previous category's label text.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        enquire_type = position
        if (position == 1) {
            enquiryLabel!!.text = getString(R.string.driver_behaviourLbl)
        } else if (position == 2) {
            enquiryLabel!!.text = getString(R.string.driving_skillLbl)
        } else if (position == 3) {
            enquiryLabel!!.text = getString(R.string.lost_propertyLbl)
        } else if (position == 4) {
            enquiryLabel!!.text = getString(R.string.trip_chargeLbl)
        }
    }

    /**
     * Posts the description and numeric type as JSON. On success it clears the description, shows
     * the server's "message" and calls getEnquiryList so the new entry appears in the list.
     */
    private fun sendEnquiry() {
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog!!.showDialog()
        val jsonParams = JSONObject()
        try {
            jsonParams.put("enquiry", enquire_desc!!.text.toString())
            jsonParams.put("enquire_type", enquire_type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Utilities.PrintAPI_URL("https://demo.cabservice.example/api/user/user-care", jsonParams.toString())
        val jsonRequest: JsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, "https://demo.cabservice.example/api/user/user-care", jsonParams, Response.Listener { response: JSONObject ->
            if (loadingDialog != null) {
                if (loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
            }
            // The dialog is hidden before this check so it is dismissed even when the fragment has
            // been detached. The view and context work after it is skipped if the fragment left
            // while the request was in flight.
            if (!isAdded) return@Listener
            enquire_desc!!.setText("")
            Utilities.commonAlert(activity, response.optString("message"))
            getEnquiryList()
        }, Response.ErrorListener { error: VolleyError ->
            if (loadingDialog != null) {
                if (loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
            }
            if (!isAdded) return@ErrorListener
            try {
                // The VolleyError text is shown as it is; if showing the alert throws, a generic
                // toast is shown instead.
                Utilities.commonAlert(activity, error.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            }
        }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["X-localization"] = SharedHelper.getKey(requireActivity(), "lang")!!
                headers["X-Requested-With"] = "XMLHttpRequest"
                headers["Authorization"] = "Bearer " + SharedHelper.getKey(requireActivity(), "access_token")
                return headers
            }
        }
        // The request runs on the application-wide queue, and its listeners are called back later.
        NTApplication.getInstance().addToRequestQueue(jsonRequest)
    }

    /**
     * Fetches earlier enquiries with a GET to the same path used for posting, then rebuilds the
     * list from the response.
     */
    private fun getEnquiryList() {
        loadingDialog = LoadingDialog(requireActivity())
        loadingDialog!!.showDialog()
        val jsonRequest = object : JsonObjectRequest(Request.Method.GET, "https://demo.cabservice.example/api/user/user-care", null, Response.Listener { response: JSONObject? ->
            if (loadingDialog != null) {
                if (loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
            }
            if (!isAdded) return@Listener
            if (response != null) {
                // The ticket list is read from the "message" key of the GET response; anything
                // other than an array there is an empty list.
                val jsonArray = response.optJSONArray("message") ?: JSONArray()
                ticketAdapter = TicketAdapter(activity, jsonArray)
                // Each reload sets a new layout manager and item animator on the RecyclerView,
                // replacing the previous ones.
                val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(requireActivity().applicationContext)
                recyclerView!!.setLayoutManager(mLayoutManager)
                recyclerView!!.setItemAnimator(DefaultItemAnimator())
                if (ticketAdapter != null) {
                    // The adapter is attached only when the array has entries. With an empty
                    // array, the RecyclerView keeps whatever adapter it already had.
                    if (ticketAdapter!!.itemCount > 0) {
                        recyclerView!!.setAdapter(ticketAdapter)
                    }
                }
            }
        }, Response.ErrorListener { error: VolleyError ->
            if (loadingDialog != null) {
                if (loadingDialog!!.isShowing) {
                    loadingDialog!!.hideDialog()
                }
            }
            if (!isAdded) return@ErrorListener
            try {
                Utilities.commonAlert(activity, error.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, resources.getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
            }
        }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["X-localization"] = SharedHelper.getKey(requireActivity(), "lang")!!
                headers["X-Requested-With"] = "XMLHttpRequest"
                headers["Authorization"] = "Bearer " + SharedHelper.getKey(requireActivity(), "access_token")
                return headers
            }
        }
        NTApplication.getInstance().addToRequestQueue(jsonRequest)
    }

    /**
     * Has no effect when no view in the activity has focus, because the window token comes from
     * the focused view.
     */
    fun hidekeyboard() {
        val view = requireActivity().currentFocus
        if (view != null) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    /**
     * An inner class, so binding can use the fragment's getString, resources and utils. Each row
     * reads the object at its own position in jsonArray.
     */
    inner class TicketAdapter(private val activity: FragmentActivity?, var jsonArray: JSONArray) : RecyclerView.Adapter<TicketAdapter.MyViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MyViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_ticket_status, viewGroup, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyViewHolder, i: Int) {
            try {
                if (jsonArray.optJSONObject(i).optString("status") != null) {
                    val status = jsonArray.optJSONObject(i).optString("status")
                    if (!status.equals("", ignoreCase = true)) {
                        // Status codes map to a label and colour: "0" is open in red, "1" is in
                        // progress in orange and "2" is closed in green. Any other value leaves
                        // the recycled row's previous status and date text in place.
                        when (status) {
                            "0" -> {
                                holder.ticket_status.text = getString(R.string.ticket_open)
                                holder.ticket_status.setTextColor(resources.getColor(R.color.red))
                                val created_at = jsonArray.optJSONObject(i).optString("created_at", "")
                                // The date is formatted only when created_at is present. A parse
                                // failure is logged and the date view keeps its old text.
                                if (created_at.isNotEmpty()) {
                                    try {
                                        holder.ticketDate.text = utils.parseDateToddMMyyyyT(jsonArray.optJSONObject(i).optString("created_at"))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            "1" -> {
                                holder.ticket_status.text = getString(R.string.ticket_inprogress)
                                holder.ticket_status.setTextColor(resources.getColor(R.color.quantum_orange))
                                val created_at = jsonArray.optJSONObject(i).optString("created_at", "")
                                if (created_at.isNotEmpty()) {
                                    try {
                                        holder.ticketDate.text = utils.parseDateToddMMyyyyT(jsonArray.optJSONObject(i).optString("created_at"))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            "2" -> {
                                holder.ticket_status.text = getString(R.string.ticket_closed)
                                holder.ticket_status.setTextColor(resources.getColor(R.color.green))
                                val created_at = jsonArray.optJSONObject(i).optString("created_at", "")
                                if (created_at.isNotEmpty()) {
                                    try {
                                        holder.ticketDate.text = utils.parseDateToddMMyyyyT(jsonArray.optJSONObject(i).optString("created_at"))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                }
                // The id is set for every row, outside the status branches. If the element at i is
                // not an object, optJSONObject returns null, and the resulting exception is
                // caught, leaving the row unbound.
                holder.ticket_id.text = jsonArray.optJSONObject(i).optString("ticket_id")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun getItemCount(): Int {
            // The row count is the full array length, including any elements that are not objects.
            return jsonArray.length()
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var ticketDate: NTBoldTextView = itemView.findViewById<NTBoldTextView>(R.id.ticketDate)
            var ticket_id: NTBoldTextView = itemView.findViewById<NTBoldTextView>(R.id.ticket_id)
            var enquiry_des: NTTextView = itemView.findViewById<NTTextView>(R.id.enquiry_des)
            var ticket_status: NTBoldTextView = itemView.findViewById<NTBoldTextView>(R.id.ticket_status)

            init {
                // The empty listener makes the row clickable without triggering any action.
                view.setOnClickListener { }
            }
        }
    }
}
