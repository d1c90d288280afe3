/*
 * Robolectric tests of the payment screens: offers, the payment screen, pending dues and adding a
 * card, each reached through the drawer, plus the payment page reached while booking from
 * FragmentHome. Each test opens MainActivity with openMain, moves on with tapRow and waits for
 * settled before reading, since replies arrive while a dialog is showing. Cards are seeded on the
 * server with serverCard and read back with serverCards, and alerts are read and accepted through
 * takeAlert. Lists are read with rows, which lays them out on a tall screen so that every row
 * exists as a child view.
 */
package com.quarezo.passenger

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.braintreepayments.cardform.view.CardForm
import com.braintreepayments.cardform.view.PaddedImageSpan
import com.braintreepayments.cardform.view.SupportedCardTypesView
import com.quarezo.passenger.NTActivity.ActivityAddCard
import com.quarezo.passenger.NTActivity.MainActivity
import com.quarezo.passenger.NTFragment.FragmentHome
import com.quarezo.passenger.NTFragment.FragmentNavigationPayment
import com.quarezo.passenger.NTFragment.FragmentOffers
import com.quarezo.passenger.NTFragment.FragmentPayment
import com.quarezo.passenger.NTFragment.FragmentPendingDue
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTHelper.URLHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

/** Promo codes, payment, pending due, adding a card, and payment while booking. */
@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun user() {
        StandIn.signedIn()
    }

    /**
     * Returns only once FragmentHome is attached, so every drawer screen opens from the same
     * starting point.
     */
    private fun openMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIn.waitFor { frag<FragmentHome>(main) != null }
        return main
    }

    private fun tapRow(main: MainActivity, row: Int) {
        val list = main.navListView!!
        // A freshly made row view is passed to performItemClick so the list's own item listener
        // runs; row 1 opens the offers and row 2 the payment screen.
        list.performItemClick(list.adapter.getView(row, null, list), row, 0)
        settled()
    }

    /**
     * lastOrNull returns the most recently added fragment of the type, the one showing when a
     * screen has been opened again.
     */
    private inline fun <reified T : Fragment> frag(main: MainActivity): T? =
        main.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    /** Waits until every reply has come and no loading spinner is left. */
    private fun settled() = StandIn.waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }

    /** The rows a list shows once laid out on a tall screen. */
    private fun rows(list: ViewGroup): List<View> {
        // An exact 1080 by 6000 measure and layout makes the list create every row; before layout
        // it may have no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Dialogs showing no text are left out, so a progress dialog is never taken for an alert.
     */
    private fun showing(): List<Dialog> =
        ShadowDialog.getShownDialogs().filter { it.isShowing && StandIn.texts(it.window!!.decorView).isNotEmpty() }

    /** Waits for an alert, returns what it says and taps its positive button. */
    private fun takeAlert(): String {
        StandIn.waitFor { showing().isNotEmpty() }
        val d = showing().last()
        val text = StandIn.texts(d.window!!.decorView).joinToString(" | ")
        // Both the AndroidX and the platform AlertDialog are accepted through their positive
        // button; any other dialog is only dismissed.
        when (d) {
            is AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            else -> d.dismiss()
        }
        return text
    }

    private fun serverCard(last4: String, brand: String) =
        StandIn.call("POST", "card", JSONObject().put("stripe_token", "tok_" + last4).put("last4", last4).put("brand", brand), StandIn.token())

    private fun serverCards(): List<String> {
        val cards = JSONArray(StandIn.call("GET", "card", null, StandIn.token()))
        // Returns the last_four of each saved card, in the server's order.
        return (0 until cards.length()).map { cards.getJSONObject(it).getString("last_four") }
    }

    private fun cardRows(list: ViewGroup) = rows(list).flatMap { StandIn.texts(it) }

    @Test
    fun promoRowApplyPostsItsOwnCodeAndEachReplyShowsItsAlert() {
        val main = openMain()
        tapRow(main, 1)
        val offers = frag<FragmentOffers>(main)!!
        val list = offers.offerRecycleView!!
        // The first text of each row is its code; apply finds a row by that text, not by position.
        val codes = rows(list).map { StandIn.texts(it).first() }
        assertEquals(listOf("WELCOME10", "FLAT5", "RIDE20", "SUMMER15"), codes)
        fun apply(code: String): String {
            rows(list).first { StandIn.texts(it).first() == code }.findViewById<View>(R.id.btn_apply_promo).performClick()
            return takeAlert()
        }
        assertTrue(apply("RIDE20").contains(app.getString(R.string.coupon_added)))
        // Settling after the first reply keeps the second apply from reading the earlier alert.
        settled()
        // Applying the same code again gives the already-in-use message, SUMMER15 the expired one,
        // and WELCOME10 is still added after another code.
        assertTrue(apply("RIDE20").contains(app.getString(R.string.already_in_use_coupon)))
        assertTrue(apply("SUMMER15").contains(app.getString(R.string.expired_coupon)))
        assertTrue(apply("WELCOME10").contains(app.getString(R.string.coupon_added)))
    }

    @Test
    fun paymentScreenShowsModesAndCardsDeletesACardChoosesCashAndOpensPendingDue() {
        // The cards are on the server before the screen opens, so its first load lists both.
        serverCard("4242", "Visa")
        serverCard("4444", "MasterCard")
        SharedHelper.putKey(app, "cashstatues", "card")
        val main = openMain()
        tapRow(main, 2)
        val pay = frag<FragmentNavigationPayment>(main)!!
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(pay.cashLayout!!.visibility, pay.card_layout!!.visibility, pay.walletLayout!!.visibility))
        // Each card shows as "xxxx - xxxx - xxxx - " plus its last four digits.
        assertEquals(listOf("xxxx - xxxx - xxxx - 4242", "xxxx - xxxx - xxxx - 4444"), cardRows(pay.rv_cardList!!))

        rows(pay.rv_cardList!!)[0].findViewById<View>(R.id.btnDeleteCard).performClick()
        // Accepting the confirmation deletes the card both from the list and on the server.
        assertTrue(takeAlert().contains(app.getString(R.string.are_you_sure)))
        // The card list is read through count, so its adapter is an AdapterView style one.
        StandIn.waitFor { pay.rv_cardList!!.adapter.count == 1 }
        assertEquals(listOf("xxxx - xxxx - xxxx - 4444"), cardRows(pay.rv_cardList!!))
        assertEquals(listOf("4444"), serverCards())

        // The home screen's label shows the stored mode; a tap on cash changes both the key and
        // the label.
        assertEquals("card", FragmentHome.txt_paymode_mode!!.text.toString())
        pay.cashLayout!!.performClick()
        assertEquals("cash", SharedHelper.getKey(app, "cashstatues"))
        assertEquals("cash", FragmentHome.txt_paymode_mode!!.text.toString())
        pay.card_layout!!.performClick()
        // Tapping the card mode gives an alert with the demo_error text instead of switching.
        assertTrue(takeAlert().contains(app.getString(R.string.demo_error)))

        pay.btnPendingDew!!.performClick()
        StandIn.waitFor { frag<FragmentPendingDue>(main) != null }
    }

    @Test
    fun addCardFromThePaymentScreenTokenisesPostsAndReturnsIsAdded() {
        val main = openMain()
        tapRow(main, 2)
        val pay = frag<FragmentNavigationPayment>(main)!!
        pay.addCard!!.performClick()
        // The card screen is started for a result, so the payment screen can reload its cards when
        // it returns.
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ActivityAddCard::class.java.name, started.intent.component!!.className)

        // Emptying the key lets the wait below see ActivityAddCard fetch a new one beginning with
        // "pk_".
        URLHelper.STRIPE_TOKEN = ""
        val add = Robolectric.buildActivity(ActivityAddCard::class.java, started.intent).setup().get()
        StandIn.waitFor { URLHelper.STRIPE_TOKEN.startsWith("pk_") }
        val button = add.findViewById<View>(R.id.add_card)
        button.performClick()
        // With the form empty, tapping add gives only a toast asking for card details.
        assertEquals(app.getString(R.string.enter_card_details), ShadowToast.getTextOfLatestToast())

        val form = add.findViewById<CardForm>(R.id.card_form)
        form.cardEditText.setText("4242424242424242")
        val brands = add.findViewById<SupportedCardTypesView>(R.id.supported_card_types).text as Spanned
        // isDisabled is private on PaddedImageSpan, so it is reached by reflection; the spans are
        // sorted by position to match the brands' order.
        val disabled = PaddedImageSpan::class.java.getDeclaredMethod("isDisabled").apply { isAccessible = true }
        val spans = brands.getSpans(0, brands.length, PaddedImageSpan::class.java).sortedBy { brands.getSpanStart(it) }
        assertEquals(listOf(false, true), spans.map { disabled.invoke(it) })  // Visa lit, MasterCard dimmed

        form.expirationDateEditText.setText("1230")
        form.cvvEditText.setText("123")
        button.performClick()
        // The wait is raised to 30000 because tokenising and posting the card both happen before
        // the screen finishes.
        StandIn.waitFor(30000) { add.isFinishing }
        val result = shadowOf(add)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getBooleanExtra("isAdded", false))
        assertEquals(listOf("4242"), serverCards())  // saved before the screen said so

        // The result is handed back to MainActivity by hand, and the payment screen must then list
        // the new card.
        shadowOf(main).receiveResult(started.intent, result.resultCode, result.resultIntent)
        settled()
        assertEquals(listOf("xxxx - xxxx - xxxx - 4242"), cardRows(pay.rv_cardList!!))
    }

    @Test
    fun paymentScreenBookNowSendsTheStoredRideOptionsAndMayBeLeftBeforeItsReply() {
        for ((key, value) in listOf("s_latitude" to "51.5308", "s_longitude" to "-0.1238", "d_latitude" to "51.5031", "d_longitude" to "-0.1132",
                "handicap_access" to "1", "travel_pet" to "0"))
            SharedHelper.putKey(app, key, value)
        val token = StandIn.token()
        // Each booking opens a fresh activity; with leave the back arrow is tapped before the
        // reply, and the activity must then not finish.
        fun bookNow(leave: Boolean): JSONObject {
            val main = openMain()
            tapRow(main, 2)
            val pay = frag<FragmentNavigationPayment>(main)!!
            pay.btn_bookNow!!.performClick()
            if (leave) pay.backArrow!!.performClick()
            settled()
            assertEquals(!leave, main.isFinishing)
            // The ride is read back from the server and cancelled there, so the next booking's
            // ride can be read the same way.
            val ride = JSONArray(StandIn.call("GET", "trips", null, token)).getJSONObject(0)
            StandIn.call("POST", "cancel/request", JSONObject().put("request_id", ride.getInt("id")), token)
            return ride
        }
        // The first booking sends the options stored above, 1 and 0.
        assertEquals(listOf("1", "0"), bookNow(false).let { listOf(it.getString("handicap_access"), it.getString("travel_pet")) })
        // The booking stored every option as off ("0"), and off is what the next booking sends.
        val next = bookNow(true)
        assertEquals(listOf("0", "0", "0", "0"), listOf("handicap_access", "travel_pet", "station_wagon", "corporate").map { next.getString(it) })
    }

    @Test
    fun pendingDueShowsNoneThenTheDueAsksForACardAndPaysWithTheChosenCard() {
        val main = openMain()
        tapRow(main, 2)
        val pay = frag<FragmentNavigationPayment>(main)!!
        // The first opening is left before its reply; the test then reopens the screen for each
        // check.
        pay.btnPendingDew!!.performClick()
        main.supportFragmentManager.executePendingTransactions()
        Thread.sleep(500)  // the request is answered, the reply waits on the main looper
        frag<FragmentPendingDue>(main)!!.backArrow!!.performClick()
        settled()
        fun openDue(): FragmentPendingDue {
            pay.btnPendingDew!!.performClick()
            settled()
            return frag<FragmentPendingDue>(main)!!
        }
        var due = openDue()
        // With nothing due, the error layout shows the due title and the pay section stays hidden.
        assertEquals(View.VISIBLE, due.ll_errorLayout!!.visibility)
        assertEquals(View.GONE, due.llpayDue!!.visibility)
        assertEquals(app.getString(R.string.due_title), due.error_title!!.text.toString())

        // A ride cancelled after its driver set off leaves the service's minimum fare due.
        val token = StandIn.token()
        // The ride is sent, checked once and cancelled straight on the server, and the screen is
        // then reopened, since it loads the due when it opens.
        val ride = JSONObject(StandIn.call("POST", "send/request", JSONObject().put("s_latitude", 40.0).put("s_longitude", -74.0)
            .put("d_latitude", 40.05).put("d_longitude", -74.02).put("s_address", "1 Pickup St").put("d_address", "9 Drop Ave"), token))
        StandIn.call("GET", "request/check", null, token)
        StandIn.call("POST", "cancel/request", JSONObject().put("request_id", ride.getInt("request_id")), token)

        due.backArrow!!.performClick()
        settled()
        due = openDue()
        assertEquals(View.VISIBLE, due.llpayDue!!.visibility)
        // Only the amount's ending, 5.00, is checked, not what comes before it.
        assertTrue(due.tv_pending_due!!.text.toString().endsWith("5.00"))
        assertEquals(ride.getString("booking_id"), due.tv_booking_id!!.text.toString())
        assertEquals(listOf("1 Pickup St", "9 Drop Ave"), listOf(due.tv_pick_loc!!.text.toString(), due.tv_drop_loc!!.text.toString()))
        due.btnPayPendingDue!!.performClick()
        // Without saved cards, paying asks for a card to be added first.
        assertTrue(takeAlert().contains("Add Card to pay your Pending Dues"))

        serverCard("4242", "Visa")
        serverCard("4444", "MasterCard")
        due.backArrow!!.performClick()
        settled()
        due = openDue()
        due.btnPayPendingDue!!.performClick()
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        // The chooser lists cards as "XXXX-XXXX-XXXX-" plus the last four; index 1 is the card
        // ending 4444, which the reply must name.
        assertEquals(listOf("XXXX-XXXX-XXXX-4242", "XXXX-XXXX-XXXX-4444"), shadowOf(chooser).items.map { it.toString() })
        shadowOf(chooser).clickOnItem(1)
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(takeAlert().contains("Your pending due of \$5.00 has been paid with the card ending 4444."))
        // The server's get_pendingdue message is "0" once the due is paid.
        assertEquals("0", JSONObject(StandIn.call("GET", "get_pendingdue", null, token)).getString("message"))
    }

    /** Binds row [index] of [list] as the list would show it. */
    private fun bound(list: RecyclerView, index: Int): View {
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(index))
        adapter.bindViewHolder(holder, index)
        return holder.itemView
    }

    /** The home screen at King's Cross, a destination picked, the first service's payment button tapped. */
    private fun paymentFromHome(): Pair<MainActivity, FragmentPayment> {
        // Only tests reaching payment from the home screen need a device location, so it is set
        // here, not in @Before.
        StandIn.atKingsCross()
        val main = openMain()
        val home = frag<FragmentHome>(main)!!
        StandIn.waitFor { home.mMap != null }
        home.frmDest!!.setText("Station")
        val places = home.search_place_recyclerView!!
        StandIn.waitFor { (places.adapter?.itemCount ?: 0) > 1 }
        (0 until places.adapter!!.itemCount).map { bound(places, it) }.first { StandIn.texts(it).any { t -> t.startsWith("Waterloo") } }.performClick()
        StandIn.waitFor { (home.rv_ServiceTypes!!.adapter?.itemCount ?: 0) > 0 }
        bound(home.rv_ServiceTypes!!, 0).performClick()
        val pager = home.viewPagerService!!
        bound(pager.getChildAt(0) as RecyclerView, pager.currentItem).findViewById<View>(R.id.btn_Payment).performClick()
        settled()
        val fm = main.supportFragmentManager
        // The payment page must sit on the back stack as "Payment" before its fragment is
        // returned.
        assertEquals("Payment", fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name)
        return main to frag<FragmentPayment>(main)!!
    }

    @Test
    fun bookingPaymentListsCardsAddsPicksDeletesAndCashReturnsHome() {
        serverCard("4242", "Visa")
        SharedHelper.putKey(app, "cashstatues", "card")
        val (main, pay) = paymentFromHome()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(pay.cashLayout!!.visibility, pay.card_layout!!.visibility))
        assertEquals(listOf("xxxx - xxxx - xxxx - 4242"), cardRows(pay.rv_cardList!!))

        pay.addCard!!.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ActivityAddCard::class.java.name, started.intent.component!!.className)
        serverCard("4444", "MasterCard")  // what ActivityAddCard posts before it returns
        // The result is delivered as a success with isAdded set, and the page reloads its list to
        // show both cards.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("isAdded", true))
        settled()
        val list = pay.rv_cardList!!
        assertEquals(listOf("xxxx - xxxx - xxxx - 4242", "xxxx - xxxx - xxxx - 4444"), cardRows(list))

        val picked = rows(list)[1]
        // Clicking a card stores its server card_id as the chosen card and paints its row light
        // grey.
        list.performItemClick(picked, 1, 0)
        val ids = JSONArray(StandIn.call("GET", "card", null, StandIn.token()))
        assertEquals(ids.getJSONObject(1).getString("card_id"), SharedHelper.getKey(app, "str_card_id"))
        assertEquals(Color.LTGRAY, (picked.background as ColorDrawable).color)

        rows(list)[0].findViewById<View>(R.id.btnDeleteCard).performClick()
        assertTrue(takeAlert().contains(app.getString(R.string.are_you_sure)))
        settled()
        assertEquals(listOf("xxxx - xxxx - xxxx - 4444"), cardRows(list))
        assertEquals(listOf("4444"), serverCards())

        // Choosing cash sets the home label and removes the payment page, leaving home showing.
        pay.cashLayout!!.performClick()
        settled()
        assertEquals("cash", FragmentHome.txt_paymode_mode!!.text.toString())
        assertEquals(null, frag<FragmentPayment>(main))
    }

    @Test
    fun bookNowAsksAGuestToLogInElsePostsTheRideAndBookLaterNeedsDateAndTime() {
        val (main, pay) = paymentFromHome()

        // With loggedIn false, booking only asks the user to log in.
        SharedHelper.putKey(app, "loggedIn", "false")
        pay.btn_bookNow!!.performClick()
        assertTrue(takeAlert().contains("Kindly Login to your account for Booking service"))
        SharedHelper.putKey(app, "loggedIn", "true")
        pay.btn_bookNow!!.performClick()
        var next: Intent? = null  // the home screen's location permission request comes first
        StandIn.waitFor {
            // Started activities are drained until the MainActivity one appears, skipping the
            // others started before it.
            next = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name }
            next != null
        }
        assertEquals("New request created", next!!.getStringExtra("message"))
        val trips = StandIn.call("GET", "trips", null, StandIn.token())
        // The trips reply, as raw text, must name the Waterloo destination and the cash mode.
        assertTrue(trips, trips.contains("Waterloo Station") && trips.contains("\"CASH\""))

        pay.btn_bookLater!!.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val save = dialog.findViewById<View>(R.id.savebooking)
        save.performClick()
        assertEquals(app.getString(R.string.date_empty), ShadowToast.getTextOfLatestToast())
        // Only the date is filled, so the second save must stop at the missing time.
        dialog.findViewById<TextView>(R.id.selected_date).text = "1-1-2030"
        save.performClick()
        assertEquals(app.getString(R.string.time_empty), ShadowToast.getTextOfLatestToast())
    }
}
