/*
 * Moves one booking through three panel states held in Utilities.LAYOUT_VALUE: place search (0),
 * service choice (1) and the ride (2), shown by layoutChange. Typed text goes from watchSearch to
 * getPlaces. getPlacesFetched turns a picked place id into coordinates, and setPlace stores them
 * in SharedHelper under a prefix, asking for services once a destination exists. Confirming builds
 * tripRequestBody from those keys and the chips, and MyAsyncTasks posts it. Success starts
 * checkStatus, which re-posts itself five seconds after each reply until request/check reports no
 * ride or a COMPLETED one. The pickup comes from GPS, a pick, or the map's centre.
 */
package com.quarezo.passenger.NTFragment

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.quarezo.passenger.NTActivity.MainActivity
import com.quarezo.passenger.NTAdapter.DetailViewPagerAdapter
import com.quarezo.passenger.NTAdapter.PlaceSearchAdapter
import com.quarezo.passenger.NTAdapter.ServiceListAdapter
import com.quarezo.passenger.NTApplication
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTModel.Datum
import com.quarezo.passenger.NTUtilites.GPSTracker
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The booking screen: map and pickup, place search for pickup, stops and destination, the
 * services with their fares and detail pages, the ride request and the ride in progress. The
 * requests, listeners and adapters it starts are the NTFragment and NTAdapter parts.
 */
class FragmentHome : Fragment(), OnMapReadyCallback {

    var rootview: View? = null
    /**
     * Set in onCreateView and used as the context by the request callbacks and dialogs.
     */
    var cachedActivity: Activity? = null
    var mMap: GoogleMap? = null
    var loadingDialog: LoadingDialog? = null
    var alertDialog: AlertDialog? = null

    var imgMenu: ImageView? = null
    /**
     * Shows the pickup address; a tap reveals ll_pickup, whose edit_source is the pickup search
     * field.
     */
    var frmSource: TextView? = null
    var ll_pickup: LinearLayout? = null
    var edit_source: EditText? = null
    var frmDest: EditText? = null
    var ll_stop_one: LinearLayout? = null
    var ll_stop_two: LinearLayout? = null
    var stop1address: EditText? = null
    var stop2address: EditText? = null
    var search_place_recyclerView: RecyclerView? = null
    var placesearchAdapter: PlaceSearchAdapter? = null

    var rv_ServiceTypes: RecyclerView? = null
    var serviceListAdapter: ServiceListAdapter? = null
    var img_back_service: ImageView? = null
    var mapfocus_service: ImageView? = null
    var ll_swipe: LinearLayout? = null
    var ll_service_detail: LinearLayout? = null
    var viewPagerService: ViewPager2? = null
    var rv_approximate: RecyclerView? = null

    /** The "data" array of the last services reply, for ApproximateRateAdapter. */
    var fares: JSONArray = JSONArray()

    var ll_trip: LinearLayout? = null
    var txt_trip_status: TextView? = null
    var txt_trip_otp: TextView? = null
    var txt_trip_route: TextView? = null
    var resendOTP: TextView? = null

    /**
     * Kept as text; mapfocus draws nothing until both parse as doubles, so the initial "" means no
     * known pickup.
     */
    var source_lat: String? = ""
    var source_lng: String? = ""
    /**
     * Text copies of the stop coordinates for the services query; they are sent only while the
     * matching stop LatLng is non-null.
     */
    var stop1_lat: String = ""
    var stop1_lng: String = ""
    var stop2_lat: String = ""
    var stop2_lng: String = ""
    var stop1LatLng: LatLng? = null
    var stop2LatLng: LatLng? = null
    /**
     * Non-null once a destination is picked; setPlace asks for services only then, and
     * hidetriplayout resets it to null.
     */
    var destLatLng: LatLng? = null

    /** Values of Utilities.LAYOUT_VALUE that layoutChange shows. */
    val SHOW_LOCATION_LAYOUT_EXPANDED = 0
    val SHOW_SERVICE_LAYOUT = 1
    val SHOW_TRIP_LAYOUT = 2

    /** The current ride from request/check; null when there is none. */
    private var trip: JSONObject? = null
    /**
     * Created on the first poll that reports a ride, and cancelled in endTrip and onDestroyView.
     */
    private var timer: HomeTimer? = null
    /**
     * Bound to the main looper, so each delayed poll starts on the UI thread.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can find a pending poll before another is
     * posted.
     */
    private val statusPoll = Runnable { checkStatus() }

    /** True while code fills a search field, so its text watcher sends no search. */
    private var filling = false

    /**
     * Only logs; used where a failure needs no message for the user.
     */
    private val logError = Response.ErrorListener { error -> Utilities.print("FragmentHome", error.toString()) }

    /**
     * Every confirm builds a fresh body from the current stored keys and chips; the page position
     * is not used.
     */
    val confirmClickListener = object : DetailViewPagerAdapter.BtnClickListener {
        override fun onBtnClick(position: Int) {
            MyAsyncTasks().execute(tripRequestBody())
        }
    }

    val couponClickListener = object : DetailViewPagerAdapter.BtnCouponClickListener {
        override fun onBtnClick(position: Int) {
            showApplyCoupon()
        }
    }

    /**
     * Requires MainActivity as the host, since activity is cast to it.
     */
    val paymentClickListener = object : DetailViewPagerAdapter.BtnAddPaymentClickListener {
        override fun onBtnClick(position: Int) {
            (activity as MainActivity).loadFragment(FragmentPayment(), "Payment")
        }
    }

    companion object {
        private const val BASE_URL = "https://demo.taxiapp.example/api/user/"
        private const val PLACES_URL = "https://maps.googleapis.com/maps/api/place/"
        /**
         * Delay between status polls: 5000 ms, so a ride is re-checked every five seconds.
         */
        private const val STATUS_POLL_MS = 5000L
        /**
         * Handed to HomeTimer when a ride first appears: 60000 ms.
         */
        private const val RESEND_OTP_MS = 60000L

        /**
         * Companion members are shared by every FragmentHome and reachable without one;
         * txt_paymode_mode points at the view of the latest onCreateView.
         */
        var servicelist: ArrayList<Datum>? = null
        var touched: Boolean = false
        var txt_paymode_mode: TextView? = null
        var lastScrollDy: Int = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootview = inflater.inflate(R.layout.fragment_home, container, false)
        cachedActivity = requireActivity()
        loadingDialog = LoadingDialog(cachedActivity!!)
        val root = rootview!!

        imgMenu = root.findViewById(R.id.imgMenu)
        frmSource = root.findViewById(R.id.frmSource)
        ll_pickup = root.findViewById(R.id.ll_pickup)
        edit_source = root.findViewById(R.id.edit_source)
        frmDest = root.findViewById(R.id.frmDest)
        ll_stop_one = root.findViewById(R.id.ll_stop_one)
        ll_stop_two = root.findViewById(R.id.ll_stop_two)
        stop1address = root.findViewById(R.id.stop1address)
        stop2address = root.findViewById(R.id.stop2address)
        search_place_recyclerView = root.findViewById(R.id.search_place_recyclerView)
        rv_ServiceTypes = root.findViewById(R.id.rv_ServiceTypes)
        img_back_service = root.findViewById(R.id.img_back_service)
        mapfocus_service = root.findViewById(R.id.mapfocus_service)
        ll_swipe = root.findViewById(R.id.ll_swipe)
        ll_service_detail = root.findViewById(R.id.ll_service_detail)
        viewPagerService = root.findViewById(R.id.viewPagerService)
        rv_approximate = root.findViewById(R.id.rv_approximate)
        ll_trip = root.findViewById(R.id.ll_trip)
        txt_trip_status = root.findViewById(R.id.txt_trip_status)
        txt_trip_otp = root.findViewById(R.id.txt_trip_otp)
        txt_trip_route = root.findViewById(R.id.txt_trip_route)
        resendOTP = root.findViewById(R.id.resendOTP)
        txt_paymode_mode = root.findViewById(R.id.txt_paymode_mode)
        // An empty cashstatues shows "cash", the same default tripRequestBody sends.
        txt_paymode_mode!!.text = SharedHelper.getKey(cachedActivity!!, "cashstatues").ifEmpty { "cash" }

        // The drawer is locked closed, so this button is the only way to open it.
        imgMenu!!.setOnClickListener {
            requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        }
        // Only shows the pickup search panel; setPlace hides it again after a pickup pick.
        frmSource!!.setOnClickListener { ll_pickup!!.visibility = View.VISIBLE }
        // The first tap shows stop one and every later tap shows stop two, so at most two stops
        // exist.
        root.findViewById<View>(R.id.txt_add_stop).setOnClickListener {
            if (ll_stop_one!!.visibility != View.VISIBLE) ll_stop_one!!.visibility = View.VISIBLE
            else ll_stop_two!!.visibility = View.VISIBLE
        }
        // The place search of each field says in desc which keys a pick fills: s_, d_, stop1_, stop2_.
        watchSearch(edit_source!!, "s")
        watchSearch(frmDest!!, "d")
        watchSearch(stop1address!!, "stop1")
        watchSearch(stop2address!!, "stop2")

        root.findViewById<View>(R.id.mapfocus).setOnClickListener { mapfocus() }
        mapfocus_service!!.setOnClickListener { mapfocus() }
        // Going back from services leaves the destination and stops in place; only the panels
        // change.
        img_back_service!!.setOnClickListener {
            Utilities.LAYOUT_VALUE = SHOW_LOCATION_LAYOUT_EXPANDED
            layoutChange()
        }
        root.findViewById<View>(R.id.btn_cancel_ride).setOnClickListener { showCancelAlert() }
        root.findViewById<View>(R.id.img_fav).setOnClickListener { addToFavourite() }
        val categoryChips = root.findViewById<ChipGroup>(R.id.chip_group_category)
        for (i in 0 until categoryChips.childCount) (categoryChips.getChildAt(i) as Chip).setOnCheckedChangeListener(SetCategoryChipsListener)
        val commentChips = root.findViewById<ChipGroup>(R.id.chip_group_comments)
        for (i in 0 until commentChips.childCount) (commentChips.getChildAt(i) as Chip).setOnCheckedChangeListener(SetCategoryChipCommentsListener)

        // The map is a child fragment created here, so onMapReady runs later; until then mMap is
        // null and mapfocus returns early.
        val mapFragment = SupportMapFragment.newInstance()
        childFragmentManager.beginTransaction().replace(R.id.map, mapFragment).commit()
        mapFragment.getMapAsync(this)

        // The pickup is set before the map exists, and the mapfocus call in onMapReady draws it
        // once the map is ready.
        setPickupFromGps()
        Utilities.LAYOUT_VALUE = SHOW_LOCATION_LAYOUT_EXPANDED
        layoutChange()
        // A ride booked earlier (for instance from FragmentPayment) is picked up here.
        checkStatus()
        return root
    }

    override fun onDestroyView() {
        // Stops pending polls and the timer once the view is gone; showStatus also returns when
        // the fragment is no longer added.
        statusHandler.removeCallbacks(statusPoll)
        timer?.cancel()
        super.onDestroyView()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        childFragmentManager.findFragmentById(R.id.map)?.view?.setOnTouchListener(SetListenerTouchListener)
        // After the user has moved the map, the pickup follows the map's centre.
        mMap!!.setOnCameraIdleListener {
            // touched is cleared first, so each camera idle after a touch moves the pickup once;
            // idles without it change nothing.
            if (touched) {
                touched = false
                val target = mMap!!.cameraPosition.target
                setSource(target.latitude, target.longitude, addressOf(target.latitude, target.longitude))
            }
        }
        mapfocus()
    }

    private fun setPickupFromGps() {
        val gps = GPSTracker(cachedActivity!!)
        // A fix of exactly 0.0, 0.0 counts as no fix and falls back to the stored pickup.
        if (gps.canGetLocation() && (gps.getLatitude() != 0.0 || gps.getLongitude() != 0.0)) {
            setSource(gps.getLatitude(), gps.getLongitude(), addressOf(gps.getLatitude(), gps.getLongitude()))
        } else {
            // The fallback only restores the stored pickup; it neither posts update/location nor
            // rewrites the s_ keys.
            frmSource!!.text = SharedHelper.getKey(cachedActivity!!, "s_address")
            source_lat = SharedHelper.getKey(cachedActivity!!, "s_latitude")
            source_lng = SharedHelper.getKey(cachedActivity!!, "s_longitude")
        }
    }

    private fun addressOf(lat: Double, lng: Double): String {
        val address = try {
            // Geocoder is asked for at most one result, and its first address line is used.
            Geocoder(cachedActivity!!).getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0)
        } catch (e: Exception) {
            null
        }
        // No address, or any exception, gives the plain coordinates, for example "52.1, 4.3".
        return address ?: "$lat, $lng"
    }

    /** Shows and stores the pickup, and posts it as the user's location. */
    private fun setSource(lat: Double, lng: Double, address: String) {
        // The pickup is kept as text, the form getServices puts in its URL and mapfocus parses
        // back.
        source_lat = lat.toString()
        source_lng = lng.toString()
        frmSource!!.text = address
        // The s_ keys stored here are what tripRequestBody sends as s_latitude, s_longitude and
        // s_address.
        storePlace("s", lat, lng, address)
        val body = JSONObject().put("latitude", lat).put("longitude", lng)
        val url = BASE_URL + "update/location"
        Utilities.PrintAPI_URL(url, body.toString())
        // The parts' listeners take JSONObject and their requests JSONObject?: the same class at run time.
        @Suppress("UNCHECKED_CAST")
        NTApplication.getInstance().addToRequestQueue(UpdateLocationRequest(this, body, Request.Method.POST, url, body,
            UpdateLocationResponseListener as Response.Listener<JSONObject?>, logError))
    }

    /**
     * Keys are the prefix plus _latitude, _longitude and _address, so "stop1" fills stop1_latitude
     * and so on, the names tripRequestBody reads.
     */
    private fun storePlace(prefix: String, lat: Double, lng: Double, address: String) {
        SharedHelper.putKey(cachedActivity!!, prefix + "_latitude", lat.toString())
        SharedHelper.putKey(cachedActivity!!, prefix + "_longitude", lng.toString())
        SharedHelper.putKey(cachedActivity!!, prefix + "_address", address)
    }

    private fun watchSearch(field: EditText, desc: String) {
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // A search needs at least two characters: "a" sends nothing, "ab" sends one
                // request, and every further change sends another.
                if (!filling && s.length > 1) getPlaces(s.toString(), desc)
            }
        })
    }

    private fun getPlaces(input: String, desc: String) {
        // Uri.encode keeps spaces and symbols in the input from breaking the query.
        val url = PLACES_URL + "autocomplete/json?input=" + Uri.encode(input) + "&key=" + getString(R.string.google_api_key)
        Utilities.PrintAPI_URL(url, "GET")
        // The result list shows as soon as the request is queued, before any reply arrives.
        search_place_recyclerView!!.visibility = View.VISIBLE
        @Suppress("UNCHECKED_CAST")
        NTApplication.getInstance().addToRequestQueue(GetPlacesRequest(this, url, JSONObject(), desc, Request.Method.GET, url, null,
            GetPlacesResponseListener(this, desc) as Response.Listener<JSONObject?>, logError))
    }

    /**
     * Looks the picked place up, fills the field it was searched in (desc) and its keys, and asks
     * for the services once a destination is set.
     */
    fun getPlacesFetched(PLACE_ID: String, desc: String?, address: String) {
        val url = PLACES_URL + "details/json?placeid=" + Uri.encode(PLACE_ID) + "&key=" + getString(R.string.google_api_key)
        Utilities.PrintAPI_URL(url, "GET")
        NTApplication.getInstance().addToRequestQueue(GetPlacesRequest(this, url, JSONObject(), desc ?: "d", Request.Method.GET, url, null,
            Response.Listener<JSONObject?> { response ->
                val location = response?.optJSONObject("result")?.optJSONObject("geometry")?.optJSONObject("location")
                // Without result.geometry.location nothing is filled; a null desc is treated as
                // the destination, "d".
                if (location != null) setPlace(desc ?: "d", location.optDouble("lat"), location.optDouble("lng"), address)
            }, logError))
    }

    private fun setPlace(desc: String, lat: Double, lng: Double, address: String) {
        // filling is set around the setText calls so the field's own text watcher sends no new
        // search for the picked address.
        filling = true
        when (desc) {
            "s" -> {
                edit_source!!.setText(address)
                // The pickup panel hides once its place is picked, and setSource stores and posts
                // the pickup.
                ll_pickup!!.visibility = View.INVISIBLE
                setSource(lat, lng, address)
            }
            "stop1" -> {
                stop1address!!.setText(address)
                stop1_lat = lat.toString()
                stop1_lng = lng.toString()
                stop1LatLng = LatLng(lat, lng)
                storePlace(desc, lat, lng, address)
            }
            "stop2" -> {
                stop2address!!.setText(address)
                stop2_lat = lat.toString()
                stop2_lng = lng.toString()
                stop2LatLng = LatLng(lat, lng)
                storePlace(desc, lat, lng, address)
            }
            else -> {
                // Any other desc, "d" included, is taken as the destination.
                frmDest!!.setText(address)
                destLatLng = LatLng(lat, lng)
                storePlace("d", lat, lng, address)
            }
        }
        filling = false
        // mapfocus redraws every marker after each pick. Once a destination exists, every pick
        // asks for services again, so a stop added later changes the query.
        mapfocus()
        if (destLatLng != null) getServices()
    }

    /** Asks for the services of the route pickup, stops, destination; ServiceListResponseListener reads the reply. */
    private fun getServices() {
        // Pickup and destination are always sent; each stop pair is appended only while its LatLng
        // is set, so one stop adds stop1_latitude and stop1_longitude.
        var url = BASE_URL + "services?s_latitude=" + source_lat + "&s_longitude=" + source_lng +
                "&d_latitude=" + destLatLng!!.latitude + "&d_longitude=" + destLatLng!!.longitude
        if (stop1LatLng != null) url += "&stop1_latitude=$stop1_lat&stop1_longitude=$stop1_lng"
        if (stop2LatLng != null) url += "&stop2_latitude=$stop2_lat&stop2_longitude=$stop2_lng"
        Utilities.PrintAPI_URL(url, "GET")
        loadingDialog!!.showDialog()
        // The service panel shows before the reply arrives, under the loading dialog.
        Utilities.LAYOUT_VALUE = SHOW_SERVICE_LAYOUT
        layoutChange()
        val listener = ServiceListResponseListener(this)
        // fares is replaced from each reply's "data" before ServiceListResponseListener gets the
        // reply; a reply without "data" leaves an empty array.
        NTApplication.getInstance().addToRequestQueue(object : JsonObjectRequest(Request.Method.GET, url, null,
            Response.Listener { response ->
                fares = response.optJSONArray("data") ?: JSONArray()
                listener.onResponse(response)
            }, Response.ErrorListener { error -> showError(error) }) {
            override fun getHeaders(): MutableMap<String, String> = authHeaders()
        })
    }

    private fun authHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = HashMap()
        headers["X-localization"] = "en"
        headers["Content-Type"] = "application/json"
        headers["X-Requested-With"] = "XMLHttpRequest"
        // token_type and access_token, as ActivitySignIn stored them, joined by one space.
        headers["Authorization"] = SharedHelper.getKey(cachedActivity!!, "token_type") + " " + SharedHelper.getKey(cachedActivity!!, "access_token")
        return headers
    }

    /** Shows the panels of Utilities.LAYOUT_VALUE: search, services or the ride. */
    fun layoutChange() {
        // Value 0 shows only the location panel, 1 adds the bottom sheet with the services, and 2
        // hides both and shows the ride panel; any other value acts like 0.
        val value = Utilities.LAYOUT_VALUE
        rootview!!.findViewById<View>(R.id.ll_location).visibility = if (value == SHOW_TRIP_LAYOUT) View.GONE else View.VISIBLE
        rootview!!.findViewById<View>(R.id.bottom_sheet).visibility = if (value == SHOW_SERVICE_LAYOUT) View.VISIBLE else View.GONE
        if (value != SHOW_SERVICE_LAYOUT) ll_service_detail!!.visibility = View.GONE
        // The slide runs only when the ride panel becomes visible, so repeated polls that set 2
        // again do not replay it.
        if (value == SHOW_TRIP_LAYOUT && ll_trip!!.visibility != View.VISIBLE) {
            ll_trip!!.visibility = View.VISIBLE
            slideUp(ll_trip!!)
        } else if (value != SHOW_TRIP_LAYOUT) {
            ll_trip!!.visibility = View.GONE
        }
    }

    private fun slideUp(view: View) {
        // Measuring with UNSPECIFIED gives the height the view wants, which is the end value of
        // the 0-to-height animation over 300 ms.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val animator = ValueAnimator.ofInt(0, view.measuredHeight)
        animator.addUpdateListener(SlideViewAnimatorListener(view))
        animator.duration = 300
        animator.start()
    }

    /** Hides the service detail and ride panels and forgets the destination. */
    fun hidetriplayout() {
        ll_service_detail!!.visibility = View.GONE
        ll_trip!!.visibility = View.GONE
        // Setting "" sends no search, since the watcher needs two characters.
        frmDest!!.setText("")
        // Stops are kept and only the destination is forgotten, so mapfocus then draws the pickup
        // and stops.
        destLatLng = null
    }

    /** Marks pickup, stops and destination on the map and brings them all into view. */
    fun mapfocus() {
        val map = mMap ?: return
        // The map is cleared before the pickup is parsed, so an unknown pickup leaves it empty.
        map.clear()
        val points = ArrayList<LatLng>()
        val pickup = LatLng(source_lat?.toDoubleOrNull() ?: return, source_lng?.toDoubleOrNull() ?: return)
        for ((point, title) in listOf(pickup to frmSource!!.text.toString(), stop1LatLng to stop1address!!.text.toString(),
                stop2LatLng to stop2address!!.text.toString(), destLatLng to frmDest!!.text.toString())) {
            // Points never set are skipped; the pickup is always present once parsing has
            // succeeded.
            if (point == null) continue
            points.add(point)
            map.addMarker(MarkerOptions().position(point).title(title))
        }
        // A lone pickup is zoomed at level 15; two or more points are fitted into bounds with 100
        // px padding.
        if (points.size == 1) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(pickup, 15f))
        } else {
            val bounds = LatLngBounds.Builder()
            for (point in points) bounds.include(point)
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
        }
    }

    /** The custom alert; its OK closes it through ShowCustomAlertClickListener. */
    fun showCustomAlert(context: Context, msg_type: Int, title: String?, desc: String?) {
        // Only the latest alert is kept in alertDialog.
        alertDialog = Utilities.showCustomAlert(context, msg_type, title, desc)
    }

    private fun displayDialog(message: String) {
        // Uses the platform AlertDialog, not the AppCompat type held in alertDialog.
        android.app.AlertDialog.Builder(cachedActivity).setMessage(message)
            .setPositiveButton(R.string.ok, DisplayDialogClickListener).show()
    }

    private fun showError(error: VolleyError) {
        if (loadingDialog!!.isShowing) loadingDialog!!.hideDialog()
        val body = error.networkResponse?.data
        // The body is read as UTF-8, so {"errors":{"promocode":["Invalid."]}} shows "Invalid."; no
        // body, or no errors in it, shows something_went_wrong.
        val message = if (body != null) NTApplication.trimMessage(String(body, Charsets.UTF_8)) else ""
        displayDialog(message.ifEmpty { getString(R.string.something_went_wrong) })
    }

    /** The send/request body, with the fields FragmentPayment sends; ride options come from the chips. */
    private fun tripRequestBody(): JSONObject {
        val context = cachedActivity!!
        val categoryChips = rootview!!.findViewById<ChipGroup>(R.id.chip_group_category)
        for (i in 0 until categoryChips.childCount) {
            val chip = categoryChips.getChildAt(i) as Chip
            // Each category chip's state is stored under its tag as "1" or "0" before the option
            // keys are read below, so a chip tagged with one of those keys sends its current
            // state.
            SharedHelper.putKey(context, chip.tag.toString(), if (chip.isChecked) "1" else "0")
        }
        val commentChips = rootview!!.findViewById<ChipGroup>(R.id.chip_group_comments)
        val comments = (0 until commentChips.childCount).map { commentChips.getChildAt(it) as Chip }.filter { it.isChecked }
        // Checked comment chips are joined with ". ", so chips "A" and "B" give "A. B", and none
        // gives "".
        SharedHelper.putKey(context, "extra_message", comments.joinToString(". ") { it.text })

        val body = JSONObject()
        for (key in listOf("s_latitude", "s_longitude", "s_address", "d_latitude", "d_longitude", "d_address", "service_type", "promocode",
                "stop1_latitude", "stop1_longitude", "stop1_address", "stop2_latitude", "stop2_longitude", "stop2_address"))
            // Pickup, destination, stops, service type and promocode are all read back from
            // SharedHelper, not from the views.
            body.put(key, SharedHelper.getKey(context, key))
        body.put("message", SharedHelper.getKey(context, "extra_message"))
        // A stored "cash" is sent as "CASH", and an empty value defaults to cash.
        body.put("payment_mode", SharedHelper.getKey(context, "cashstatues").ifEmpty { "cash" }.uppercase())
        for (key in listOf("handicap_access", "travel_pet", "station_wagon", "fixed_rate", "ladies_only", "booster_seat", "corporate"))
            // An option never stored is sent as "0".
            body.put(key, SharedHelper.getKey(context, key).ifEmpty { "0" })
        body.put("schedule_date", "")
        body.put("schedule_time", "")
        return body
    }

    /**
     * Posts the ride request with DoInBackgroundRequest; DoInBackgroundResponseListener keeps the
     * reply's text, which onPostExecute then reads.
     */
    inner class MyAsyncTasks {
        val fragment: FragmentHome = this@FragmentHome

        fun execute(body: JSONObject) {
            // The loading dialog shows before the request and is hidden in onPostExecute or
            // showError.
            loadingDialog!!.showDialog()
            // The Ref carries the reply text from DoInBackgroundResponseListener to onPostExecute
            // within this one request.
            val current = Ref.ObjectRef<String?>()
            val url = BASE_URL + "send/request"
            Utilities.PrintAPI_URL(url, body.toString())
            val responseListener = DoInBackgroundResponseListener(current)
            NTApplication.getInstance().addToRequestQueue(DoInBackgroundRequest(this, body, current, Request.Method.POST, url, body,
                Response.Listener<JSONObject?> { response ->
                    responseListener.onResponse(response)
                    // onPostExecute reads current.element only after responseListener has run on
                    // the same reply.
                    onPostExecute(current.element)
                }, Response.ErrorListener { error ->
                    DoInBackgroundErrorListener.onErrorResponse(error)
                    showError(error)
                }))
        }

        private fun onPostExecute(result: String?) {
            if (loadingDialog!!.isShowing) loadingDialog!!.hideDialog()
            // A null result parses as {} and, with no "success", shows something_went_wrong.
            val reply = JSONObject(result ?: "{}")
            if (reply.optString("success") == "1") {
                // A booked ride clears promocode, so the next request goes without it; checkStatus
                // then starts polling.
                SharedHelper.putKey(cachedActivity!!, "promocode", "")
                checkStatus()
            } else {
                displayDialog(reply.optString("message").ifEmpty { getString(R.string.something_went_wrong) })
            }
        }
    }

    /** One status poll; while a ride is active the next is posted after STATUS_POLL_MS. */
    fun checkStatus() {
        val url = BASE_URL + "request/check"
        Utilities.PrintAPI_URL(url, "GET")
        // Errors go to CheckStatusErrorListener; only showStatus posts the next poll.
        NTApplication.getInstance().addToRequestQueue(CheckStatusRequest(this, JSONObject(), Request.Method.GET, url, null,
            Response.Listener<JSONObject?> { response -> showStatus(response) }, CheckStatusErrorListener))
    }

    private fun showStatus(response: JSONObject?) {
        // A reply can arrive after the fragment is detached, and then nothing is touched.
        if (!isAdded) return
        val data = response?.optJSONArray("data")
        // A reply with no ride ends a ride that is shown, and does nothing when none is shown;
        // either way no further poll is posted.
        if (data == null || data.length() == 0) {
            if (trip != null) endTrip()
            return
        }
        val current = data.optJSONObject(0)
        val status = current.optString("status")
        // trip is null only before the first ride reply, so the layout switch and the 60 s timer
        // start once per ride.
        if (trip == null) {
            Utilities.LAYOUT_VALUE = SHOW_TRIP_LAYOUT
            layoutChange()
            timer = HomeTimer(this, RESEND_OTP_MS)
            timer!!.start()
        }
        trip = current
        txt_trip_status!!.text = status
        txt_trip_otp!!.text = getString(R.string.label_otp, current.optString("otp"))
        txt_trip_route!!.text = current.optString("s_address") + " \u2192 " + current.optString("d_address")
        // COMPLETED stops polling and clears the ride on the server; any other status re-checks in
        // 5 s.
        if (status == "COMPLETED") {
            clearTrip(current.optString("id"))
        } else {
            // Removing first keeps at most one poll pending, even when checkStatus was also called
            // from onPostExecute.
            statusHandler.removeCallbacks(statusPoll)
            statusHandler.postDelayed(statusPoll, STATUS_POLL_MS)
        }
    }

    private fun clearTrip(tripId: String) {
        val url = BASE_URL + "request/clear?request_id=" + tripId
        Utilities.PrintAPI_URL(url, "GET")
        NTApplication.getInstance().addToRequestQueue(ClearTripStatusRequest(this, tripId, url,
            Response.Listener<JSONArray?> { _ ->
                endTrip()
                showCustomAlert(cachedActivity!!, Utilities.ALERT_SUCCESS, getString(R.string.app_name), getString(R.string.trip_completed))
            }, logError))
    }

    private fun endTrip() {
        statusHandler.removeCallbacks(statusPoll)
        timer?.cancel()
        // With trip back to null, the next ride reply starts the panel and timer again.
        trip = null
        hidetriplayout()
        Utilities.LAYOUT_VALUE = SHOW_LOCATION_LAYOUT_EXPANDED
        layoutChange()
        // mapfocus redraws without the destination, which hidetriplayout cleared.
        mapfocus()
    }

    private fun showCancelAlert() {
        val dialogView = LayoutInflater.from(cachedActivity).inflate(R.layout.layout_alert_dialog, null)
        // Not cancelable, so the dialog closes only through its two buttons.
        val dialog = android.app.AlertDialog.Builder(cachedActivity).setCancelable(false).setView(dialogView).create()
        dialogView.findViewById<TextView>(R.id.tv_alert_title).text = getString(R.string.cancel_ride)
        dialogView.findViewById<TextView>(R.id.tv_alert_desc).text = getString(R.string.cancel_ride_desc)
        dialogView.findViewById<View>(R.id.tv_alert_negative).setOnClickListener(ShowCancelAlertClickListener(dialog))
        dialogView.findViewById<View>(R.id.tv_alert_positive).setOnClickListener {
            // The dialog closes before the request, whose own loading dialog then shows.
            dialog.dismiss()
            cancelRequest()
        }
        dialog.show()
    }

    private fun cancelRequest() {
        // With no current ride, trip?.optString gives null, and JSONObject.put with null leaves
        // request_id out of the body.
        val body = JSONObject().put("request_id", trip?.optString("id")).put("cancel_reason", "")
        val url = BASE_URL + "cancel/request"
        Utilities.PrintAPI_URL(url, body.toString())
        loadingDialog!!.showDialog()
        NTApplication.getInstance().addToRequestQueue(CancelRequestRequest(this, body, Request.Method.POST, url, body,
            Response.Listener<JSONObject?> { response ->
                loadingDialog!!.hideDialog()
                // A successful cancel ends the ride screen at once, without waiting for the next
                // poll.
                endTrip()
                displayDialog(response?.optString("message") ?: "")
            }, Response.ErrorListener { error -> showError(error) }))
    }

    /** Saves the current ride's destination as a favourite address. */
    private fun addToFavourite() {
        // Without a current ride, the tap does nothing.
        val current = trip ?: return
        // The coordinates go as the ride's strings, with type "favourite".
        val body = JSONObject().put("address", current.optString("d_address")).put("latitude", current.optString("d_latitude"))
            .put("longitude", current.optString("d_longitude")).put("type", "favourite")
        val url = BASE_URL + "location"
        Utilities.PrintAPI_URL(url, body.toString())
        NTApplication.getInstance().addToRequestQueue(AddToFavRequest(this, body, Request.Method.POST, url, body,
            Response.Listener<JSONObject?> { response ->
                Toast.makeText(cachedActivity, response?.optString("message"), Toast.LENGTH_SHORT).show()
            }, Response.ErrorListener { error -> showError(error) }))
    }

    /** The apply-coupon dialog; its close button is ShowApplyCouponClickListener. */
    private fun showApplyCoupon() {
        val dialogView = LayoutInflater.from(cachedActivity).inflate(R.layout.dialog_apply_coupon, null)
        val dialog = android.app.AlertDialog.Builder(cachedActivity).setView(dialogView).create()
        dialogView.findViewById<View>(R.id.btn_close_coupon).setOnClickListener(ShowApplyCouponClickListener(dialog))
        dialogView.findViewById<View>(R.id.btn_apply_coupon).setOnClickListener {
            dialog.dismiss()
            // Surrounding spaces are trimmed, so " SAVE10 " is sent as "SAVE10".
            applyCoupon(dialogView.findViewById<EditText>(R.id.edit_coupon).text.toString().trim())
        }
        dialog.show()
    }

    private fun applyCoupon(code: String) {
        val body = JSONObject().put("promocode", code)
        val url = BASE_URL + "promocode/add"
        Utilities.PrintAPI_URL(url, body.toString())
        loadingDialog!!.showDialog()
        NTApplication.getInstance().addToRequestQueue(object : JsonObjectRequest(Request.Method.POST, url, body,
            Response.Listener { response ->
                loadingDialog!!.hideDialog()
                // The applied code goes with the ride request, which gets its discount.
                if (response.optString("code") == "promocode_applied") SharedHelper.putKey(cachedActivity!!, "promocode", code)
                // The server's message shows whether or not the code was applied.
                displayDialog(response.optString("message"))
            }, Response.ErrorListener { error -> showError(error) }) {
            override fun getHeaders(): MutableMap<String, String> = authHeaders()
        })
    }
}
