/*
 * Fills the profile screen once, in onCreate, from strings read out of SharedHelper. Nothing is
 * read again while the screen stays open, so new values appear only the next time it opens. The
 * picture goes through Picasso into the circular view, and ic_driver shows when no usable URL is
 * stored.
 */
package com.quarezo.passenger.NTActivity

import android.content.Context
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.quarezo.passenger.NTCustomView.NTCircularImageView
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.R
import com.squareup.picasso.Picasso

/**
 * Shows the profile fields MainActivity.getPassengerDetails stored in SharedHelper.
 */
class ActivityProfile : AppCompatActivity() {
    var context: Context = this
    var imgBack: ImageView? = null
    var img_profile: NTCircularImageView? = null
    var txt_name: NTTextView? = null
    var txt_mail: NTTextView? = null
    var txt_mobile: NTTextView? = null
    var txt_gender: NTTextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        imgBack = findViewById<ImageView>(R.id.imgBack)
        img_profile = findViewById<NTCircularImageView>(R.id.img_profile)
        txt_name = findViewById<NTTextView>(R.id.txt_name)
        txt_mail = findViewById<NTTextView>(R.id.txt_mail)
        txt_mobile = findViewById<NTTextView>(R.id.txt_mobile)
        txt_gender = findViewById<NTTextView>(R.id.txt_gender)

        // Each value goes in as stored, with no formatting or fallback text.
        txt_name!!.setText(SharedHelper.getKey(context, "user_name"))
        txt_mail!!.setText(SharedHelper.getKey(context, "user_mail"))
        txt_mobile!!.setText(SharedHelper.getKey(context, "user_mobile"))
        txt_gender!!.setText(SharedHelper.getKey(context, "user_gender"))
        // Same check as the drawer header: an empty picture or the bare storage path means none.
        if (SharedHelper.getKey(context, "user_picture") != "" && SharedHelper.getKey(context, "user_picture") != "https://demo.taxiapp.example/storage") {
            // placeholder shows ic_driver while the download runs, and error keeps ic_driver if
            // the URL cannot be loaded.
            Picasso.with(context).load(SharedHelper.getKey(context, "user_picture")).placeholder(R.drawable.ic_driver).error(R.drawable.ic_driver).into(img_profile)
        } else {
            Picasso.with(context).load(R.drawable.ic_driver).placeholder(R.drawable.ic_driver).error(R.drawable.ic_driver).into(img_profile)
        }

        // Only finish runs, returning to the screen that opened this one with no result.
        imgBack!!.setOnClickListener {
            finish()
        }
    }
}
