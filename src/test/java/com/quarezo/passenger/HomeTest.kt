/*
 * Robolectric tests drive FragmentHome inside MainActivity through a whole booking: the pickup
 * from the device location, the place search, the fares of each service, coupon and payment, and a
 * ride's status until it ends or is cancelled. Before each test, @Before signs the user in and
 * puts the device at King's Cross, and home() builds the activity and waits for the map. The
 * helpers bind RecyclerView rows directly and treat a new adapter as the sign that a server reply
 * has arrived. Each result is checked twice, on screen and on the server, by reading it back
 * through StandIn.call with the user's token.
 */
package com.quarezo.passenger

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.quarezo.passenger.NTActivity.MainActivity
import com.quarezo.passenger.NTFragment.FragmentHome
import com.quarezo.passenger.NTFragment.FragmentPayment
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTUtilites.Utilities
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The booking screen FragmentHome, from the pickup to the end of a ride, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The order the ride's statuses must follow; rideRunsToCompletion may miss some between polls,
     * so it checks only that those it saw keep this order.
     */
    private val flow = listOf("SEARCHING", "STARTED", "ARRIVED", "PICKEDUP", "DROPPED", "COMPLETED")

    @Before
    fun user() {
        StandIn.signedIn()
        // touched is static on FragmentHome, so a touch from an earlier test would outlive its
        // fragment and make the first camera move shift the pickup.
        FragmentHome.touched = false
        StandIn.atKingsCross()
    }

    /**
     * Builds and resumes MainActivity, then waits until FragmentHome is attached and its map is
     * ready, because marker and camera calls in every test read mMap through !!.
     */
    private fun home(): Pair<MainActivity, FragmentHome> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var home: FragmentHome? = null
        StandIn.waitFor { home = main.supportFragmentManager.fragments.filterIsInstance<FragmentHome>().firstOrNull(); home?.mMap != null }
        return main to home!!
    }

    /** Binds row [index] of [list] as the list would show it. */
    private fun row(list: RecyclerView, index: Int): View {
        val adapter = list.adapter!!
        // Creating and binding a holder by hand gives the row without measuring the list, and the
        // view carries whatever click listener the adapter sets while binding.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(index))
        adapter.bindViewHolder(holder, index)
        return holder.itemView
    }

    private fun search(field: EditText, text: String, f: FragmentHome): RecyclerView {
        // The old adapter is kept for an identity check, because the list may still hold results
        // from an earlier search that would pass the item count at once.
        val before = f.search_place_recyclerView!!.adapter
        field.setText(text)
        // Requiring more than one item means a search with a single prediction cannot use this
        // helper, so the Heathrow case in searchFillsStopAndDestination waits by hand.
        StandIn.waitFor { f.search_place_recyclerView!!.adapter.let { it !== before && it!!.itemCount > 1 } }
        return f.search_place_recyclerView!!
    }

    /** Picks the destination [index] of the "Station" search and waits for the services. */
    private fun destination(f: FragmentHome, index: Int) {
        // Services from a previous destination may still be shown, as when
        // servicesShowFaresAndDetail picks two destinations in a row, so only a new adapter marks
        // the reply for this pick.
        val before = f.rv_ServiceTypes!!.adapter
        row(search(f.frmDest!!, "Station", f), index).performClick()
        StandIn.waitFor { f.rv_ServiceTypes!!.adapter.let { it != null && it !== before } }
    }

    /** Opens service [index] and returns its detail page. */
    private fun detail(f: FragmentHome, index: Int): View {
        row(f.rv_ServiceTypes!!, index).performClick()
        // The pager's first child is cast to RecyclerView and the page at currentItem is bound
        // from it, so the page returned is the one for the service just tapped.
        return row(f.viewPagerService!!.getChildAt(0) as RecyclerView, f.viewPagerService!!.currentItem)
    }

    private fun book(f: FragmentHome) {
        // Index 3 of the "Station" results is Waterloo, a route of some length from King's Cross,
        // so a ride can be requested; index 0 would be the pickup itself.
        destination(f, 3)
        detail(f, 0).findViewById<View>(R.id.btnRequestRideConfirmService).performClick()
        StandIn.waitFor { f.ll_trip!!.visibility == View.VISIBLE }
    }

    /**
     * Parses the user's trips from the server and takes the first entry.
     */
    private fun trip(): JSONObject = JSONArray(StandIn.call("GET", "trips", token = StandIn.token())).getJSONObject(0)

    /**
     * Reads every text in the latest dialog's window; with no dialog shown, the !! fails the test.
     */
    private fun dialogText(): List<String> = StandIn.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Moves the main looper's clock forward, running everything that falls due within those
     * seconds, such as status polls and timer ticks.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Great-circle (haversine) distance on a sphere of radius 6371 km; King's Cross (51.5308,
     * -0.1238) to Paddington (51.5154, -0.1755) gives about 3.97 km.
     */
    private fun km(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude); val dLng = Math.toRadians(b.longitude - a.longitude)
        val h = Math.pow(Math.sin(dLat / 2), 2.0) + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2.0)
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
    }

    /** Pickup from GPS, posted to the server, on the map; touches move it; the menu opens the drawer; the payment mode shows. */
    @Test
    fun homeShowsPickupMapAndDrawer() {
        // The mode is stored before the activity is built, so the label the home screen fills at
        // start must read "Card".
        SharedHelper.putKey(app, "cashstatues", "Card")
        val (main, f) = home()
        // atKingsCross set the device at 51.5308, -0.1238; the pickup is kept both in SharedHelper
        // and in the fragment's fields, as the strings shown.
        assertEquals("51.5308", SharedHelper.getKey(app, "s_latitude"))
        assertEquals("-0.1238", f.source_lng)
        assertEquals(SharedHelper.getKey(app, "s_address"), f.frmSource!!.text.toString())
        val marker = f.mMap!!.markers.single()
        assertEquals(51.5308 to -0.1238, marker.position.let { it.latitude to it.longitude })
        assertEquals(f.frmSource!!.text.toString(), marker.title)
        // The location reaches the server's details endpoint asynchronously, so the test waits on
        // it rather than asserting at once.
        StandIn.waitFor { JSONObject(StandIn.call("GET", "details", token = StandIn.token())).optDouble("latitude") == 51.5308 }
        assertEquals("Card", FragmentHome.txt_paymode_mode!!.text.toString())

        // A camera move the user did not start leaves the pickup; after a touch the pickup follows the map.
        f.mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(51.52, -0.13), 15f))
        // No touch came first, so the stored pickup keeps its GPS value.
        assertEquals("51.5308", SharedHelper.getKey(app, "s_latitude"))
        // An ACTION_DOWN on the map fragment's view is what sets the static touched flag.
        f.childFragmentManager.findFragmentById(R.id.map)!!.requireView()
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(FragmentHome.touched)
        f.mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(51.5, -0.1), 15f))
        // The touched camera move clears the flag again, so only the one move after a touch takes
        // the pickup, here to "51.5".
        assertFalse(FragmentHome.touched)
        assertEquals("51.5", SharedHelper.getKey(app, "s_latitude"))
        StandIn.waitFor { JSONObject(StandIn.call("GET", "details", token = StandIn.token())).optDouble("latitude") == 51.5 }

        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        f.imgMenu!!.performClick()
        // Twenty steps of 100 ms give the drawer two seconds, and each step also draws the window
        // onto a 10 by 10 bitmap; the drawer is asserted open only after these frames.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            main.window.decorView.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }

    /** Typing searches places, a pick fills the field and its keys; a stop asks for no services, the destination does. */
    @Test
    fun searchFillsStopAndDestination() {
        val (_, f) = home()
        // Adding a stop must show the first stop row before its field can be searched.
        f.rootview!!.findViewById<View>(R.id.txt_add_stop).performClick()
        assertEquals(View.VISIBLE, f.ll_stop_one!!.visibility)
        val list = search(f.stop1address!!, "station", f)
        assertEquals(View.VISIBLE, list.visibility)
        // The four predictions come in this order; later picks rely on index 1 being Paddington
        // and index 3 Waterloo.
        assertEquals(listOf("King's Cross Station, Euston Road, London N1 9AL", "Paddington Station, Praed Street, London W2 1HQ",
            "Victoria Station, Victoria Street, London SW1E 5ND", "Waterloo Station, Waterloo Road, London SE1 8SW"),
            (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.txt_place).text.toString() })
        row(list, 1).performClick()
        // A pick hides the list at once, while its coordinates come later, so the test waits on
        // stop1LatLng before reading the keys.
        assertEquals(View.GONE, list.visibility)
        StandIn.waitFor { f.stop1LatLng != null }
        assertEquals("Paddington Station, Praed Street, London W2 1HQ", f.stop1address!!.text.toString())
        assertEquals("51.5154", SharedHelper.getKey(app, "stop1_latitude"))
        assertEquals("-0.1755", f.stop1_lng)
        // With only a stop chosen the bottom sheet stays hidden, since no services are asked for.
        assertEquals(View.GONE, f.rootview!!.findViewById<View>(R.id.bottom_sheet).visibility)

        // One prediction is a list of one.
        val before = list.adapter
        f.frmDest!!.setText("Heathrow")
        // search() cannot be used here because it waits for more than one item.
        StandIn.waitFor { list.adapter !== before }
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(1, list.adapter!!.itemCount)

        destination(f, 3)
        assertEquals("Waterloo Station, Waterloo Road, London SE1 8SW", f.frmDest!!.text.toString())
        assertEquals("51.5031", SharedHelper.getKey(app, "d_latitude"))
        assertEquals("Waterloo Station, Waterloo Road, London SE1 8SW", SharedHelper.getKey(app, "d_address"))
        assertEquals(View.VISIBLE, f.rootview!!.findViewById<View>(R.id.bottom_sheet).visibility)
        // Markers run pickup, stop, destination, the order the route length is summed in
        // servicesShowFaresAndDetail.
        assertEquals(listOf(51.5308 to -0.1238, 51.5154 to -0.1755, 51.5031 to -0.1132), f.mMap!!.markers.map { it.position.latitude to it.position.longitude })
    }

    /** Fares of the route on the map, a row opens its detail page, the fare list; a route of no length resets and alerts first. */
    @Test
    fun servicesShowFaresAndDetail() {
        val (_, f) = home()
        // King's Cross, where the user stands, is a route of no length: no service.
        row(search(f.frmDest!!, "Station", f), 0).performClick()
        // The alert shows once its description view exists in the latest dialog.
        StandIn.waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.alert_desc) != null }
        assertTrue(dialogText().contains(app.getString(R.string.no_avaliable_service)))
        // Besides the alert, rejecting the route clears the destination, hides the sheet, sets the
        // layout value back to the expanded location layout and leaves only the pickup marker.
        assertEquals("", f.frmDest!!.text.toString())
        assertEquals(null, f.destLatLng)
        assertEquals(View.GONE, f.rootview!!.findViewById<View>(R.id.bottom_sheet).visibility)
        assertEquals(f.SHOW_LOCATION_LAYOUT_EXPANDED, Utilities.LAYOUT_VALUE)
        assertEquals(1, f.mMap!!.markers.size)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnOk).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        f.rootview!!.findViewById<View>(R.id.txt_add_stop).performClick()
        row(search(f.stop1address!!, "Station", f), 1).performClick()
        StandIn.waitFor { f.stop1LatLng != null }
        destination(f, 3)
        val points = f.mMap!!.markers.map { it.position }
        // The route is the sum of its legs between markers: about 3.97 km from King's Cross to
        // Paddington plus about 4.52 km to Waterloo, some 8.49 km.
        val route = (1 until points.size).sumOf { km(points[it - 1], points[it]) }
        val services = FragmentHome.servicelist!!
        assertEquals(listOf("Mini", "Sedan", "SUV", "Luxury"), services.map { it.serviceName })
        // The first service's distance must equal that summed straight-line route within 0.01.
        assertEquals(route, services[0].distance, 0.01)
        assertTrue(services[3].estimatedFare > services[0].estimatedFare)
        // The row shows "$ " followed by the fare in Kotlin's default Double text.
        assertEquals("$ " + services[2].estimatedFare, row(f.rv_ServiceTypes!!, 2).findViewById<TextView>(R.id.estimateprice).text.toString())

        val page = detail(f, 2)
        assertEquals(View.VISIBLE, f.ll_service_detail!!.visibility)
        assertEquals(2, f.viewPagerService!!.currentItem)
        assertEquals("SUV", page.findViewById<TextView>(R.id.service_detail_name).text.toString())
        assertEquals("$ " + services[2].distanceFare, page.findViewById<TextView>(R.id.tv_per_mile).text.toString())
        assertEquals("$ " + services[2].fareWaiting, page.findViewById<TextView>(R.id.tv_per_minute).text.toString())
        // The fare list holds one row per service, four in all.
        assertEquals(4, f.rv_approximate!!.adapter!!.itemCount)
        val fare = row(f.rv_approximate!!, 1)
        assertEquals("Sedan", fare.findViewById<TextView>(R.id.btv_serviceType).text.toString())
        // The fare is parsed back to a number, so only its value, not its text format, must match
        // the Sedan's estimate.
        assertEquals(services[1].estimatedFare, fare.findViewById<TextView>(R.id.tv_estimatedFare).text.toString().toDouble(), 0.001)

        // The list of the next route keeps the SUV picked above highlighted.
        destination(f, 2)
        val grey = app.getColor(R.color.colorGreyMoreLighter)
        // A highlighted row has the lighter grey ColorDrawable background; only index 2, the SUV,
        // may have it.
        assertEquals(listOf(false, false, true, false), (0 until 4).map { (row(f.rv_ServiceTypes!!, it).background as ColorDrawable).color == grey })
    }

    /** The coupon is posted and answered, payment opens FragmentPayment as "Payment", confirm requests the ride. */
    @Test
    fun detailCouponPaymentAndConfirm() {
        val (main, f) = home()
        destination(f, 3)
        val page = detail(f, 1)
        // The rejected code comes first, so the test also proves a rejection leaves the stored
        // promocode empty before a valid code sets it.
        for (code in listOf("BOGUS", "FLAT5")) {
            page.findViewById<View>(R.id.txt_apply_coupon).performClick()
            val ask = ShadowDialog.getLatestDialog()
            ask.findViewById<EditText>(R.id.edit_coupon).setText(code)
            ask.findViewById<View>(R.id.btn_apply_coupon).performClick()
            // The input dialog closes on apply, before the server answers; the answer comes later
            // as an AlertDialog.
            assertFalse(ask.isShowing)
            StandIn.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing }
            val answer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
            if (code == "BOGUS") {
                assertEquals("The promocode BOGUS is not valid.", answer)
                assertEquals("", SharedHelper.getKey(app, "promocode"))
            } else {
                assertEquals("Promocode FLAT5 applied: \$5 off any ride.", answer)
                assertEquals("FLAT5", SharedHelper.getKey(app, "promocode"))
            }
            // Dismissing it lets the next pass wait for a new alert instead of finding this one
            // still showing.
            ShadowAlertDialog.getLatestAlertDialog().dismiss()
        }

        page.findViewById<View>(R.id.btn_Payment).performClick()
        StandIn.waitFor { main.supportFragmentManager.fragments.any { it is FragmentPayment && it.isAdded } }
        val fm = main.supportFragmentManager
        assertEquals("Payment", fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name)
        // Popping the back stack returns to the detail page, whose view is used again for the
        // confirm button.
        fm.popBackStack()
        StandIn.waitFor { fm.fragments.none { it is FragmentPayment } }

        page.findViewById<View>(R.id.btnRequestRideConfirmService).performClick()
        StandIn.waitFor { f.ll_trip!!.visibility == View.VISIBLE }
        // The server's ride records the service opened (index 1, Sedan), the coupon, the cash
        // mode, the Waterloo destination and the GPS pickup.
        val ride = trip()
        assertEquals("Sedan", ride.getString("name"))
        assertEquals("FLAT5", ride.getString("promocode"))
        assertEquals("CASH", ride.getString("payment_mode"))
        assertEquals("Waterloo Station, Waterloo Road, London SE1 8SW", ride.getString("d_address"))
        assertEquals(51.5308, ride.getDouble("s_latitude"), 1e-9)
        // The stored coupon is cleared once the ride has been requested.
        assertEquals("", SharedHelper.getKey(app, "promocode"))
    }

    /** The ride shows its status to COMPLETED and is cleared; the resend timer ends; favourite saved. */
    @Test
    fun rideRunsToCompletion() {
        val (_, f) = home()
        book(f)
        val ride = trip()
        assertEquals("SEARCHING", f.txt_trip_status!!.text.toString())
        assertEquals("OTP " + ride.getString("otp"), f.txt_trip_otp!!.text.toString())
        assertEquals(ride.getString("s_address") + " \u2192 " + ride.getString("d_address"), f.txt_trip_route!!.text.toString())
        // The resend timer starts at one minute; either reading is allowed, depending on whether a
        // second has already ticked.
        assertTrue(f.resendOTP!!.text.toString() in listOf("01:00", "00:59"))

        // The heart saves the ride's destination as a favourite location on the server and
        // confirms it with a toast.
        f.rootview!!.findViewById<View>(R.id.img_fav).performClick()
        StandIn.waitFor { ShadowToast.getTextOfLatestToast() == "Address added to favourites" }
        val fav = JSONArray(StandIn.call("GET", "location", token = StandIn.token())).getJSONObject(0)
        assertEquals(ride.getString("d_address"), fav.getString("address"))
        assertEquals(51.5031, fav.getDouble("latitude"), 1e-9)

        // One jump past the minute: the timer ends while a single status poll is due.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // Runs everything now due after the 61-second jump.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("00:00", f.resendOTP!!.text.toString())

        // A linked set keeps each status once, in the order first seen.
        val seen = linkedSetOf("SEARCHING")
        // Each pass records the status shown, moves the clock 5 seconds so a poll can run, and
        // waits for a new status or for the trip panel to close, which ends the loop.
        while (f.ll_trip!!.visibility == View.VISIBLE) {
            seen.add(f.txt_trip_status!!.text.toString())
            idle(5)
            StandIn.waitFor { f.txt_trip_status!!.text.toString() !in seen || f.ll_trip!!.visibility != View.VISIBLE }
        }
        // Filtering flow by what was seen gives flow's order; for example, seeing SEARCHING,
        // STARTED, DROPPED must stay in that order to pass.
        assertEquals(flow.filter { it in seen }, seen.toList())
        assertEquals("COMPLETED", trip().getString("status"))
        assertTrue(dialogText().contains(app.getString(R.string.trip_completed)))
        // An empty data array from request/check means the user has no active ride left.
        assertEquals(0, JSONObject(StandIn.call("GET", "request/check", token = StandIn.token())).getJSONArray("data").length())
        // After completion the destination is emptied and the location layout is shown again,
        // ready for a new booking.
        assertEquals("", f.frmDest!!.text.toString())
        assertEquals(View.VISIBLE, f.rootview!!.findViewById<View>(R.id.ll_location).visibility)
    }

    /** Cancel asks first; No keeps the ride, Yes cancels it on the server; a ride under way cannot be cancelled. */
    @Test
    fun cancelAsksThenCancels() {
        val (_, f) = home()
        book(f)
        val cancel = f.rootview!!.findViewById<View>(R.id.btn_cancel_ride)
        cancel.performClick()
        var ask = ShadowDialog.getLatestDialog()
        assertTrue(dialogText().containsAll(listOf("Cancel Ride", "Are you sure you want to cancel this ride?")))
        // The negative button only closes the question; the ride stays STARTED on the server and
        // its panel stays open.
        ask.findViewById<View>(R.id.tv_alert_negative).performClick()
        assertFalse(ask.isShowing)
        assertEquals("STARTED", trip().getString("status"))
        assertEquals(View.VISIBLE, f.ll_trip!!.visibility)

        cancel.performClick()
        ask = ShadowDialog.getLatestDialog()
        ask.findViewById<View>(R.id.tv_alert_positive).performClick()
        StandIn.waitFor { f.ll_trip!!.visibility != View.VISIBLE }
        // The cancel reply is an AlertDialog whose message begins "Request cancelled".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Request cancelled"))
        assertEquals("CANCELLED", trip().getString("status"))

        // A second ride, polled until the rider is picked up, is refused.
        book(f)
        // Steps the clock 5 seconds at a time, waiting for each change, until the panel reads
        // PICKEDUP.
        while (f.txt_trip_status!!.text.toString() != "PICKEDUP") {
            val now = f.txt_trip_status!!.text.toString()
            idle(5)
            StandIn.waitFor { f.txt_trip_status!!.text.toString() != now }
        }
        cancel.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_alert_positive).performClick()
        // The latest alert may still be the earlier "Request cancelled" one, so the wait is on a
        // message starting "The ride".
        StandIn.waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString()?.startsWith("The ride") == true }
        assertEquals("The ride has already begun and cannot be cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(View.VISIBLE, f.ll_trip!!.visibility)
    }
}
