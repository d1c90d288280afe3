/*
 * Drives the account screens under Robolectric. Each test builds activities, types into their
 * fields and clicks, then checks what the app shows or starts. It also checks what the backend now
 * holds, queried directly through StandIn.call. Before every test, setUp starts StandIn and
 * empties the shared preferences, so a loggedIn flag or token left by an earlier test cannot
 * change which branch a screen takes. Results that arrive after a network reply are awaited with
 * StandIn.waitFor. Field errors and started intents that follow synchronously from a click are
 * asserted right after it.
 */
package com.quarezo.passenger

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.TextView
import com.quarezo.passenger.NTActivity.ActivityAddCard
import com.quarezo.passenger.NTActivity.ActivityBegin
import com.quarezo.passenger.NTActivity.ActivityProfile
import com.quarezo.passenger.NTActivity.ActivitySignIn
import com.quarezo.passenger.NTActivity.ActivitySignUp
import com.quarezo.passenger.NTActivity.MainActivity
import com.quarezo.passenger.NTHelper.SharedHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** Entry screen, sign up (both steps), sign in, profile and log out against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * The Robolectric application, used as the Context for SharedHelper and for string lookups.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // StandIn is started before any activity is built, because the screens under test call it
        // from their clicks and setup.
        StandIn.start()
        // After the clear, getKey returns "" for every key, so each test begins with no session
        // stored.
        SharedHelper.clearSharedPreferences(app)
    }

    /** Waits until [activity] has started an activity of class [cls] (others it starts are skipped). */
    private fun started(activity: Activity, cls: Class<*>): Intent {
        // Started intents are taken from the shadow's queue in order. Those of other classes are
        // dropped, so a later call cannot see them.
        var found: Intent? = null
        // waitFor re-runs this block, so the queue is polled again until an intent of cls has been
        // started.
        StandIn.waitFor {
            var next = shadowOf(activity).nextStartedActivity
            while (next != null && found == null) {
                if (next.component?.className == cls.name) found = next
                next = shadowOf(activity).nextStartedActivity
            }
            found != null
        }
        // found!! relies on waitFor returning only after the block has given true.
        return found!!
    }

    /**
     * Reads the platform message TextView of a dialog built from an AlertDialog layout.
     */
    private fun dialogMessage(dialog: Dialog): String =
        dialog.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun entryScreenOpensSignInAndSignUpForGuestsAndPassesSignedInUsersOn() {
        // setup() takes the activity through create, start and resume, so its click listeners are
        // in place before the buttons are clicked below.
        val begin = Robolectric.buildActivity(ActivityBegin::class.java).setup().get()
        assertTrue(StandIn.texts(begin).containsAll(listOf(app.getString(R.string.signin_button), app.getString(R.string.signup_button))))
        begin.findViewById<View>(R.id.btn_signin).performClick()
        // nextStartedActivity removes the intent it returns, so the next check sees only the start
        // made by the sign-up click.
        assertEquals(ActivitySignIn::class.java.name, shadowOf(begin).nextStartedActivity.component!!.className)
        begin.findViewById<View>(R.id.btn_signup).performClick()
        assertEquals(ActivitySignUp::class.java.name, shadowOf(begin).nextStartedActivity.component!!.className)

        // With loggedIn stored as "true", a freshly built entry screen starts MainActivity on its
        // own and finishes.
        SharedHelper.putKey(app, "loggedIn", "true")
        val member = Robolectric.buildActivity(ActivityBegin::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(member).nextStartedActivity.component!!.className)
        assertTrue(member.isFinishing)
    }

    @Test
    fun signUpChecksFieldsInOrderThenSkipRegistersOnceAndOpensSignIn() {
        val signUp = Robolectric.buildActivity(ActivitySignUp::class.java).setup().get()
        val first = signUp.findViewById<TextView>(R.id.signup_user_firstname)
        val last = signUp.findViewById<TextView>(R.id.signup_user_lastname)
        val mail = signUp.findViewById<TextView>(R.id.signup_mail)
        val phone = signUp.findViewById<TextView>(R.id.signup_phone)
        val password = signUp.findViewById<TextView>(R.id.signup_password)
        val confirm = signUp.findViewById<TextView>(R.id.signup_confirm_password)
        val submit = signUp.findViewById<View>(R.id.tv_signUp)

        // First name given, last name missing: the error sits on the last name only.
        first.setText("Grace")
        // Only the last name is flagged: the checks run in field order, stop at the first failure,
        // and the filled first name gets no error.
        submit.performClick()
        assertEquals(app.getString(R.string.last_name_empty), last.error?.toString())
        assertNull(first.error)
        // Last name fixed, the email malformed: now the email carries the error.
        last.setText("Hopper")
        mail.setText("grace.example.com")
        submit.performClick()
        assertEquals(app.getString(R.string.not_valid_email), mail.error?.toString())
        // Passwords that differ are flagged on the confirmation.
        val address = StandIn.uniqueMail()
        mail.setText(address)
        phone.setText("5550199")
        password.setText("cobol59")
        confirm.setText("cobol60")
        submit.performClick()
        assertEquals(app.getString(R.string.different_passwords), confirm.error?.toString())
        // None of the rejected submits started the second step.
        assertNull(shadowOf(signUp).nextStartedActivity)

        // The eye icon shows the password, and hides it again.
        val eye = signUp.findViewById<View>(R.id.show_hide_signin_passowrd)
        // The password field starts masked; each eye tap swaps between masking and showing it.
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        eye.performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        eye.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)

        // With matching passwords every check passes, and ActivityAddCard is started with the
        // typed values as extras.
        confirm.setText("cobol59")
        submit.performClick()
        val step2 = shadowOf(signUp).nextStartedActivity
        assertEquals(ActivityAddCard::class.java.name, step2.component!!.className)
        assertEquals(address, step2.getStringExtra("signup_mail"))
        assertEquals("Grace", step2.getStringExtra("signup_firstname"))

        // Skipping the card posts the sign-up built from those extras; success opens sign-in with the server's message.
        val addCard = Robolectric.buildActivity(ActivityAddCard::class.java, Intent(step2)).setup().get()
        // Intent(step2) carries the same extras, so the card screen reads them as if launched from
        // sign-up. Skip sends the registration without a card.
        addCard.findViewById<View>(R.id.btn_skip).performClick()
        // started waits, because the registration reply arrives some time after the click.
        val signIn = started(addCard, ActivitySignIn::class.java)
        assertEquals("Registration successful. Please sign in.", signIn.getStringExtra("message"))
        // Signing in directly on the server proves the account was created with that password. The
        // returned token then fetches its details.
        val token = JSONObject(StandIn.call("POST", "signin", JSONObject().put("email", address).put("password", "cobol59")))
        assertEquals("Grace", JSONObject(StandIn.call("GET", "details", null, token.getString("access_token"))).getString("first_name"))

        // The same email again: the 422 reply's first error is shown.
        val again = Robolectric.buildActivity(ActivityAddCard::class.java, Intent(step2)).setup().get()
        again.findViewById<View>(R.id.btn_skip).performClick()
        StandIn.waitFor { ShadowToast.getTextOfLatestToast() == "The email has already been taken." }
        // On the refusal nothing is started, so the user stays on the card screen.
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun signInShowsTheMessageRejectsAWrongPasswordAndStoresTheTokens() {
        val address = StandIn.uniqueMail()
        // The account is created straight on the server, so this test does not depend on the
        // sign-up screen.
        StandIn.call("POST", "signup", JSONObject().put("first_name", "Alan").put("last_name", "Turing").put("email", address)
            .put("mobile", "5550142").put("password", "enigma42"))
        val signIn = Robolectric.buildActivity(ActivitySignIn::class.java,
            Intent(app, ActivitySignIn::class.java).putExtra("message", "Registration successful. Please sign in.")).setup().get()
        // The message extra is shown in a dialog as soon as setup ends. Dismissing it keeps it
        // from being mistaken for a later dialog.
        val shown = ShadowDialog.getLatestDialog()
        assertEquals("Registration successful. Please sign in.", dialogMessage(shown))
        shown.dismiss()

        val mail = signIn.findViewById<TextView>(R.id.signin_mail)
        val password = signIn.findViewById<TextView>(R.id.signin_password)
        val button = signIn.findViewById<View>(R.id.btn_signin)
        mail.setText(address)
        // With the email filled but the password empty, the error lands on the password field and
        // no request is made.
        button.performClick()
        assertEquals(app.getString(R.string.password_validation), password.error?.toString())

        // A wrong password does reach the server: its rejection text comes back as a toast, and
        // loggedIn stays "".
        password.setText("enigma41")
        button.performClick()
        StandIn.waitFor { ShadowToast.getTextOfLatestToast() == "These credentials do not match our records." }
        assertEquals("", SharedHelper.getKey(app, "loggedIn"))

        // On success the token type and the loggedIn flag are stored, MainActivity is started, and
        // details fetched with StandIn.token() belong to this account.
        password.setText("enigma42")
        button.performClick()
        started(signIn, MainActivity::class.java)
        assertEquals("Bearer", SharedHelper.getKey(app, "token_type"))
        assertEquals("true", SharedHelper.getKey(app, "loggedIn"))
        assertEquals("Alan", JSONObject(StandIn.call("GET", "details", null, StandIn.token())).getString("first_name"))
    }

    @Test
    fun drawerHeaderOpensTheProfileWithTheFetchedFields() {
        // StandIn.signedIn returns the email, which MainActivity later stores under user_mail.
        val address = StandIn.signedIn("Edsger")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drawer header is filled from the profile fetch, so the test waits until user_mail is
        // stored before reading the name.
        StandIn.waitFor { SharedHelper.getKey(app, "user_mail") == address }
        assertEquals("Edsger", main.findViewById<TextView>(R.id.usernameTxt).text.toString())
        // Tapping the header opens ActivityProfile with the tag "personal".
        main.findViewById<View>(R.id.nav_header_view).performClick()
        val open = started(main, ActivityProfile::class.java)
        assertEquals("personal", open.getStringExtra("tag"))

        val profile = Robolectric.buildActivity(ActivityProfile::class.java, open).setup().get()
        // The profile screen lists the fetched name, email and phone.
        assertTrue(StandIn.texts(profile).containsAll(listOf("Edsger", address, "5550100")))
        profile.findViewById<View>(R.id.imgBack).performClick()
        assertTrue(profile.isFinishing)
    }

    @Test
    fun logoutEndsTheTokenClearsPreferencesAndReturnsToTheEntryScreen() {
        StandIn.signedIn()
        // The token is kept before logout, because logout clears the stored copy.
        val oldToken = StandIn.token()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StandIn.waitFor { SharedHelper.getKey(app, "user_name") == "Ada" }
        val rows = main.navListView!!
        // Row 11 is the last drawer row, logout. Its view is built through the adapter so
        // performItemClick has a view to pass.
        rows.performItemClick(rows.adapter.getView(11, null, rows), 11, 11L)

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue(StandIn.texts(dialog.window!!.decorView).contains(app.getString(R.string.logout_alert)))
        // The alert's OK is a view of its custom layout, found by id, not the platform's positive
        // button.
        dialog.findViewById<View>(R.id.tv_alert_okBtn).performClick()
        // After OK the app ends the session on the server, clears the preferences and starts
        // ActivityBegin.
        started(main, ActivityBegin::class.java)
        // loggedIn reads "false", not "", so it is written after the clear, while the other keys
        // stay empty.
        assertEquals("false", SharedHelper.getKey(app, "loggedIn"))
        assertEquals("", SharedHelper.getKey(app, "access_token"))
        assertEquals("", SharedHelper.getKey(app, "user_name"))
        // The old token is now refused by the server, showing the session was ended there and not
        // only forgotten on the device.
        assertEquals("Unauthenticated.", JSONObject(StandIn.call("GET", "details", null, oldToken)).getString("message"))
    }
}
