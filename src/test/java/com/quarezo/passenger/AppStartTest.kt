/*
 * Finds the activity the launcher would open from the package's launch intent, and builds it by
 * reflection with that same intent. It prints the texts the activity shows, then asserts that it
 * is ActivityBegin and offers both the sign-in and sign-up buttons.
 */
package com.quarezo.passenger

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts the app as its launcher does and prints what the first screen shows (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensTheEntryScreen() {
        StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = launch.component!!.className
        val activity = Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity::class.java),
            Intent(launch)).setup().get()
        // The texts are printed before the asserts, so they appear in the output even when an
        // assert fails.
        val shown = StandIn.texts(activity)
        println("Launcher: $name")
        shown.forEach { println("  | $it") }
        assertEquals("com.quarezo.passenger.NTActivity.ActivityBegin", name)
        // shown.toString() is the failure message, so a failing run names what was on screen.
        assertTrue(shown.toString(), shown.containsAll(listOf(app.getString(R.string.signin_button), app.getString(R.string.signup_button))))
    }
}
