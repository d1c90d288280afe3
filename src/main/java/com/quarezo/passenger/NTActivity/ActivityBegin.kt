/*
 * Decides in onCreate, before any layout is set, whether to show the entry screen at all: only the
 * exact stored string "true" under loggedIn skips it, and ActivitySignIn writes that value after a
 * successful sign-in. Otherwise each button opens its screen with the slide_in/slide_out animation
 * and leaves this one on the back stack, so Back returns here.
 */
package com.quarezo.passenger.NTActivity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.R

/**
 * The launcher. A signed-in user goes straight on to MainActivity; anyone else sees the entry
 * screen with Sign in and Sign up.
 */
class ActivityBegin : AppCompatActivity() {
    var context: Context = this
    var btn_signin: NTButton? = null
    var btn_signup: NTButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (SharedHelper.getKey(context, "loggedIn") == "true") {
            startActivity(Intent(this, MainActivity::class.java))
            // finish and return keep the launcher off the back stack and stop the layout code
            // below from running on a finishing activity.
            finish()
            return
        }
        setContentView(R.layout.activity_begin)
        btn_signin = findViewById<NTButton>(R.id.btn_signin)
        btn_signup = findViewById<NTButton>(R.id.btn_signup)

        btn_signin!!.setOnClickListener {
            startActivity(Intent(this, ActivitySignIn::class.java))
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }
        btn_signup!!.setOnClickListener {
            startActivity(Intent(this, ActivitySignUp::class.java))
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        }
    }
}
