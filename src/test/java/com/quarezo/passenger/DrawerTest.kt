/*
 * Exercises MainActivity's navigation drawer end to end. launch grants location permission and
 * waits until FragmentHome is attached. open then taps a row and waits for the newly added
 * fragment to have a view, which each test inspects and drives. Expected values are read back from
 * the server through details() or the list endpoints, so assertions compare against what it
 * stored. The helpers poll with StandIn.waitFor because fragment transactions, network replies and
 * dialogs settle after the click. startedNames drains the queue of started activities, so later
 * checks see only new starts.
 */
package com.quarezo.passenger

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.quarezo.passenger.NTActivity.ActivityProfile
import com.quarezo.passenger.NTActivity.ActivitySignIn
import com.quarezo.passenger.NTActivity.MainActivity
import com.quarezo.passenger.NTFragment.FragmentAbout
import com.quarezo.passenger.NTFragment.FragmentHistory
import com.quarezo.passenger.NTFragment.FragmentHome
import com.quarezo.passenger.NTFragment.FragmentRefer
import com.quarezo.passenger.NTHelper.SharedHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The drawer of MainActivity and the screens its rows open, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /**
     * A getter, not a stored value, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        // The permission is granted before the activity is built, so location calls made while it
        // starts are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() alone does not ensure the home fragment is attached, so the test waits for it.
        StandIn.waitFor { activity.supportFragmentManager.fragments.any { it is FragmentHome } }
        return activity
    }

    private fun row(activity: MainActivity, position: Int): View {
        val list = activity.navListView!!
        // A row on screen is taken from the ListView. A row scrolled off screen is built fresh by
        // the adapter, so there is always a view to click.
        return list.getChildAt(position - list.firstVisiblePosition) ?: list.adapter.getView(position, null, list)
    }

    /** Taps drawer row [position] as a user does and returns the screen it put on top of R.id.frame. */
    private fun open(activity: MainActivity, position: Int): Fragment {
        // The fragment count before the tap marks which fragment the row added. The last one in
        // the list is taken as that screen.
        val before = activity.supportFragmentManager.fragments.size
        activity.navListView!!.performItemClick(row(activity, position), position, 0)
        // The view check matters: the new fragment can already be in the manager before its view
        // exists.
        StandIn.waitFor { activity.supportFragmentManager.fragments.size > before && activity.supportFragmentManager.fragments.last().view != null }
        return activity.supportFragmentManager.fragments.last()
    }

    /**
     * When waiting fails with IllegalStateException, it is replaced by an AssertionError listing
     * the wanted and the shown texts.
     */
    private fun shows(fragment: Fragment, vararg wanted: String) = try {
        StandIn.waitFor { StandIn.texts(fragment.requireView()).containsAll(wanted.toList()) }
    } catch (e: IllegalStateException) {
        throw AssertionError("wanted " + wanted.toList() + ", shown " + StandIn.texts(fragment.requireView()))
    }

    /** Texts of every dialog still showing (alerts stay up while a loading dialog comes and goes). */
    private fun dialogTexts() = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { StandIn.texts(it.window!!.decorView) }

    private fun startedNames(activity: MainActivity): List<String> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className ?: it.action ?: "" }.toList()

    /**
     * The account record as the server holds it, used as the source of expected values.
     */
    private fun details(): JSONObject = JSONObject(StandIn.call("GET", "details", null, StandIn.token()))

    @Test
    fun guestGetsTwelveRowsAndTheLoginAlertWhoseOkOpensSignIn() {
        StandIn.start()
        // A stored "false" makes MainActivity take its guest path.
        SharedHelper.putKey(app, "loggedIn", "false")
        val activity = launch()
        val list = activity.navListView!!
        // Every row view is built by the adapter, so titles are checked even for rows off screen.
        // The order fixes the positions the other tests open: 3 wallet, 5 settings, 10 refer, 11
        // logout.
        val titles = (0 until list.adapter.count).map { (list.adapter.getView(it, null, list).findViewById<TextView>(R.id.navTitle)).text.toString() }
        assertEquals(listOf(R.string.action_trips, R.string.action_promocode, R.string.action_payment, R.string.action_wallet,
            R.string.action_emergency_contact, R.string.action_settings, R.string.action_language, R.string.action_favorite,
            R.string.action_support, R.string.action_notification, R.string.action_refer_earn, R.string.action_logout).map { app.getString(it) }, titles)

        // Drains the starts made during launch, so the later list holds only the sign-in start.
        startedNames(activity)
        // A guest tapping Trips gets the login alert instead of the history screen.
        list.performItemClick(row(activity, 0), 0, 0)
        StandIn.waitFor { dialogTexts().contains("Login To Access Details.") }
        assertTrue(activity.supportFragmentManager.fragments.none { it is FragmentHistory })
        // Several dialogs may be listed. The alert is the last one still showing that has btnOk.
        val alert = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.btnOk) != null }
        alert.findViewById<View>(R.id.btnOk).performClick()
        StandIn.waitFor { !alert.isShowing }
        assertEquals(listOf(ActivitySignIn::class.java.name), startedNames(activity))

        // The header tap takes its own guest branch to the same alert.
        activity.findViewById<View>(R.id.nav_header_view).performClick()
        StandIn.waitFor { dialogTexts().contains("Login To Access Details.") }
        // None of the guest taps changed the stored flag.
        assertEquals("false", SharedHelper.getKey(app, "loggedIn"))
    }

    @Test
    fun homeIsAddedOnceWhenTheActivityIsRecreated() {
        StandIn.signedIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StandIn.waitFor { controller.get().supportFragmentManager.fragments.any { it is FragmentHome } }
        // recreate destroys and rebuilds the activity. The restored fragment manager already holds
        // FragmentHome, so a second add would leave two.
        controller.recreate()
        val activity = controller.get()
        StandIn.waitFor { activity.supportFragmentManager.fragments.any { it is FragmentHome && it.view != null } }
        assertEquals(1, activity.supportFragmentManager.fragments.filterIsInstance<FragmentHome>().size)
    }

    @Test
    fun signedInHeaderShowsTheNameWalletAndAboutOpenAndBackStopsAtHome() {
        StandIn.signedIn("Grace")
        val activity = launch()
        StandIn.waitFor { activity.findViewById<TextView>(R.id.usernameTxt).text.toString() == "Grace" }
        // The header block ran whole: the instance-id token was stored on the way.
        assertTrue(SharedHelper.getKey(app, "device_token").isNotEmpty())
        // Drains earlier starts, so the profile intent from the header tap is the next one.
        startedNames(activity)
        activity.findViewById<View>(R.id.nav_header_view).performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityProfile::class.java.name, profile.component!!.className)
        assertEquals("personal", profile.getStringExtra("tag"))

        // Row 3 is the wallet. The expected text is the currency and the balance from the server,
        // joined by one space.
        val wallet = open(activity, 3)
        val server = details()
        shows(wallet, server.getString("currency") + " " + server.getString("wallet_balance"))
        // Back pops the wallet screen before the next row is opened.
        activity.onBackPressed()
        StandIn.waitFor { !wallet.isAdded }

        val about = open(activity, 5)
        assertTrue(about is FragmentAbout)
        shows(about, app.getString(R.string.app_name), "Version 1.0")
        // About's own back arrow removes it as well.
        about.requireView().findViewById<View>(R.id.backArrow).performClick()
        StandIn.waitFor { !about.isAdded }

        // At "Home" Back does nothing: the booking screen stays and the activity lives on.
        activity.onBackPressed()
        StandIn.waitFor { true }
        assertTrue(activity.supportFragmentManager.fragments.any { it is FragmentHome && it.isAdded })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aTripIsListedAndCancelledThroughBothDialogsOnTheServer() {
        StandIn.signedIn()
        // Booked for later, so the booking screen's status polling leaves it alone; the row dates it by schedule_at.
        val day = LocalDate.now().plusDays(2)
        // The ride is created directly on the server. schedule_date is sent as day-month-year
        // without zero padding, while the row shows it padded as dd-MM-yyyy with 10:30 as 10:30
        // AM.
        val ride = JSONObject(StandIn.call("POST", "send/request", JSONObject().put("s_latitude", 51.5074).put("s_longitude", -0.1278)
            .put("d_latitude", 51.5155).put("d_longitude", -0.1410).put("s_address", "Trafalgar Square").put("d_address", "Oxford Circus")
            .put("service_type", "1").put("payment_mode", "CASH").put("schedule_date", day.format(DateTimeFormatter.ofPattern("d-M-yyyy")))
            .put("schedule_time", "10:30"), StandIn.token()))
        val activity = launch()
        val trips = open(activity, 0)
        assertTrue(trips is FragmentHistory)
        // The booking id comes from the server's reply, so the row is matched to this ride.
        shows(trips, "Trafalgar Square", "Oxford Circus", "Booking Id : " + ride.getString("booking_id"), "SCHEDULED",
            "Date : " + day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " 10:30 AM", app.getString(R.string.cancel))

        val list = trips.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        startedNames(activity)
        // The cancel button on the first row opens a confirm dialog, and confirming it opens a
        // reason dialog.
        list.getChildAt(0).findViewById<View>(R.id.cancel).performClick()
        StandIn.waitFor { dialogTexts().contains(app.getString(R.string.cancel_ride_desc)) }
        // tv_alert_positive confirms. The reason dialog then becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_alert_positive).performClick()
        StandIn.waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.submit_btn) != null }
        val reason = ShadowDialog.getLatestDialog()
        reason.findViewById<TextView>(R.id.reason_etxt).text = "Plans changed"
        // Submitting the reason cancels the ride on the server, starts MainActivity with the
        // message, and finishes this activity.
        reason.findViewById<View>(R.id.submit_btn).performClick()

        StandIn.waitFor { activity.isFinishing }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("Request cancelled", next.getStringExtra("message"))
        // The first trip on the server is this ride, now CANCELLED with the reason that was typed.
        val onServer = JSONArray(StandIn.call("GET", "trips", null, StandIn.token())).getJSONObject(0)
        assertEquals("CANCELLED", onServer.getString("status"))
        assertEquals("Plans changed", onServer.getString("cancel_reason"))
    }

    @Test
    fun emergencyContactIsRefusedEmptyThenAddedAndListed() {
        StandIn.signedIn()
        val activity = launch()
        val contacts = open(activity, 4)
        shows(contacts, app.getString(R.string.action_emergency_contact))
        val root = contacts.requireView()
        // With both fields empty the add is refused and the name-required message is shown in a
        // dialog.
        root.findViewById<View>(R.id.btn_add).performClick()
        StandIn.waitFor { dialogTexts().contains("The name field is required.") }

        root.findViewById<TextView>(R.id.et_name).text = "Mum"
        root.findViewById<TextView>(R.id.et_number).text = "+1 555 0101"
        root.findViewById<View>(R.id.btn_add).performClick()
        StandIn.waitFor { dialogTexts().contains("Contact added") }
        // After a successful add, the list on screen shows the new contact.
        shows(contacts, "Mum", "+1 555 0101")
        assertEquals("Mum", JSONArray(StandIn.call("GET", "emergency-contacts", null, StandIn.token())).getJSONObject(0).getString("name"))
    }

    @Test
    fun languageIsStoredAndAddressesAndNotificationsComeFromTheServer() {
        StandIn.signedIn("Lin")
        // An address is saved before launch, so the favourites row has one to list.
        StandIn.call("POST", "location", JSONObject().put("address", "221B Baker Street").put("latitude", 51.5237).put("longitude", -0.1585),
            StandIn.token())
        val activity = launch()

        val language = open(activity, 6)
        // Choosing French stores "fr" under lang at once and confirms it with a toast.
        language.requireView().findViewById<RadioButton>(R.id.rb_french).performClick()
        assertEquals("fr", SharedHelper.getKey(app, "lang"))
        assertEquals(app.getString(R.string.language_saved), ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        StandIn.waitFor { !language.isAdded }

        val addresses = open(activity, 7)
        // The saved address is listed together with the label "favourite".
        shows(addresses, "221B Baker Street", "favourite")
        activity.onBackPressed()
        StandIn.waitFor { !addresses.isAdded }

        val notifications = open(activity, 9)
        val code = details().getString("refferal_code")
        // The welcome notification carries the account's first name and its referral code from
        // details.
        shows(notifications, "Welcome", "Welcome aboard, Lin! Your referral code is $code.")
    }

    @Test
    fun supportLabelsFollowTheTypeEmptyToastsAndASentTicketIsListed() {
        StandIn.signedIn()
        val activity = launch()
        val support = open(activity, 8)
        val root = support.requireView()
        val label = root.findViewById<TextView>(R.id.enquiryLabel)
        val spinner = root.findViewById<Spinner>(R.id.spinnerEnquiryType)
        // Five entries: a placeholder at position 0, then the four enquiry types.
        assertEquals(5, spinner.adapter.count)
        val desc = root.findViewById<TextView>(R.id.enquire_desc)
        val send = root.findViewById<View>(R.id.btn_sendEnquiry)
        // The placeholder is no type: nothing is sent.
        desc.text = "Where is my receipt?"
        // Position 0 is refused before the description is looked at, so please_select appears even
        // though text is present.
        send.performClick()
        assertEquals(app.getString(R.string.please_select), ShadowToast.getTextOfLatestToast())
        desc.text = ""
        for ((position, text) in listOf(1 to R.string.driver_behaviourLbl, 2 to R.string.driving_skillLbl, 3 to R.string.lost_propertyLbl,
                4 to R.string.trip_chargeLbl)) {
            // setSelection without animation. Each type from 1 to 4 must show its own label.
            spinner.setSelection(position, false)
            StandIn.waitFor { label.text.toString() == app.getString(text) }
        }
        // A selection with no selected view, as while state is restored, still sets the type.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 3, 3)
        // The label changes at once, because the listener was called directly.
        assertEquals(app.getString(R.string.lost_propertyLbl), label.text.toString())

        root.findViewById<View>(R.id.btn_sendEnquiry).performClick()
        // With type 3 chosen but the description empty, the enquiry_field toast appears and
        // nothing is sent.
        assertEquals(app.getString(R.string.enquiry_field), ShadowToast.getTextOfLatestToast())

        root.findViewById<TextView>(R.id.enquire_desc).text = "I left my umbrella in the car"
        root.findViewById<View>(R.id.btn_sendEnquiry).performClick()
        StandIn.waitFor { dialogTexts().any { it.startsWith("Your enquiry has been received. Ticket TKT") } }
        val tickets = JSONObject(StandIn.call("GET", "user-care", null, StandIn.token())).getJSONArray("message")
        val ticket = tickets.getJSONObject(0)
        // Exactly one ticket exists, stored with the spinner position 3 as its type.
        assertEquals(listOf(1, "3"), listOf(tickets.length(), ticket.getString("enquire_type")))
        shows(support, ticket.getString("ticket_id"), app.getString(R.string.ticket_open))
        val list = root.findViewById<RecyclerView>(R.id.recyclerView)
        val date = list.getChildAt(0).findViewById<TextView>(R.id.ticketDate).text.toString()
        // The ticket date must have the dd-MM-yyyy hh:mm a shape that Utilities' reformat
        // produces.
        assertTrue(date, date.matches(Regex("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M")))
        // The description field is emptied after a successful send.
        assertEquals("", root.findViewById<TextView>(R.id.enquire_desc).text.toString())
    }

    @Test
    fun referShowsTheProfileCodeCopiesItSharesItOrAlertsAndGoesBack() {
        StandIn.signedIn("Max")
        val activity = launch()
        val refer = open(activity, 10)
        assertTrue(refer is FragmentRefer)
        val code = details().getString("refferal_code")
        shows(refer, code)
        val root = refer.requireView()

        root.findViewById<View>(R.id.txt_copy_code).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copying puts the code on the system clipboard and shows the copy toast.
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.copy), ShadowToast.getTextOfLatestToast())

        startedNames(activity)
        root.findViewById<View>(R.id.btn_invite_friends).performClick()
        var share = shadowOf(activity).nextStartedActivity
        // The share may come wrapped in a chooser, so the inner intent is taken from EXTRA_INTENT.
        if (share.action == Intent.ACTION_CHOOSER) share = share.getParcelableExtra(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))

        // With nothing able to take the share, the user gets the alert instead.
        shadowOf(app).checkActivities(true)
        root.findViewById<View>(R.id.btn_invite_friends).performClick()
        StandIn.waitFor { dialogTexts().contains(app.getString(R.string.share_error)) }
        assertNull(shadowOf(activity).nextStartedActivity)
        // Turned off again so later starts in this test are not refused.
        shadowOf(app).checkActivities(false)

        // img_exit takes the user out of the refer screen.
        root.findViewById<View>(R.id.img_exit).performClick()
        StandIn.waitFor { !refer.isAdded }
    }
}
