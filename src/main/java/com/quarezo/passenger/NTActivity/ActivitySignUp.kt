/*
 * Gathers the passenger sign-up form, checks it field by field and, once every check passes,
 * starts ActivityAddCard with the entered values as extras. onCreate inflates the layout, binds
 * the views through findViewElements, fills device_token and device_UDID through GetToken, and
 * then attaches the click listeners. The sign-up listener walks a fixed chain of checks and marks
 * only the first failing field with an error. Both eye icons share ShowHidePass, which tells them
 * apart by view id and toggles masking on the matching password field.
 */
package com.quarezo.passenger.NTActivity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.quarezo.passenger.NTCustomView.NTButton
import com.quarezo.passenger.NTCustomView.NTEditText
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.NTHelper.ConnectionHelper
import com.quarezo.passenger.NTHelper.LoadingDialog
import com.quarezo.passenger.NTHelper.SharedHelper
import com.quarezo.passenger.NTUtilites.Utilities
import com.quarezo.passenger.R

import java.util.regex.Pattern

class ActivitySignUp : AppCompatActivity() {
    /**
     * Holds the activity itself; GetToken passes it to SharedHelper when reading the stored token.
     */
    var context: Context = this
    var tv_signUp : NTButton? = null
    var btn_terms : NTButton? = null
    var signup_mail : NTEditText? = null
    var signup_phone: NTEditText? = null
    var signup_confirm_password: NTEditText? = null
    var signup_password : NTEditText? = null
    var signup_refer_code : NTEditText? = null
    var dial_code:NTTextView? = null
    var signup_firstname: NTEditText? = null
    var signup_lastname: NTEditText? = null
    var imgBack: ImageView? = null
    var signup_username: NTEditText? = null
    var show_hide_signin_passowrd:ImageView? = null
    var show_hide_confirm_passowrd:ImageView? = null

    var loadingDialog: LoadingDialog? = null
    var helper: ConnectionHelper? = null
    var isInternet: Boolean? = null
    var TAG = "ActivitySignUp"

    var utils = Utilities()

    /**
     * Filled by GetToken with the stored "device_token" preference, or with fallback text when
     * that is empty, null or unreadable.
     */
    var device_token: String? = null
    var device_UDID: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        // ANDROID_ID is read here and read again inside GetToken, where a failure is caught and
        // replaced with fallback text.
        device_UDID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        loadingDialog = LoadingDialog(this)
        // Must run before the listeners below are attached, since each one dereferences a view
        // field with !! and would throw if it were still null.
        findViewElements()

      GetToken()
        imgBack!!.setOnClickListener{
                onBackPressed()
        }
        // Each branch sets an error on one field and stops there. For example, first name "Ann"
        // with an empty last name marks only the last-name field, and later fields are not
        // checked.
        tv_signUp!!.setOnClickListener {

                if (signup_firstname!!.text.toString().equals("")) {
                    signup_firstname!!.setError(getString(R.string.first_name_empty))
                } else if (signup_lastname!!.text.toString().equals("")) {
                    signup_lastname!!.setError(getString(R.string.last_name_empty))
                } else if (!signup_mail!!.text.toString().equals("") &&
                        !signup_mail!!.text.toString().equals(
                                getString(R.string.sample_mail_id),
                                ignoreCase = true
                        )
                ) {

                    // This calls Utilities.isValidEmail, not the private method in this class;
                    // return@setOnClickListener leaves the lambda, not the activity.
                    if (!Utilities.isValidEmail(signup_mail!!.text.toString())) {
                        signup_mail!!.setError(getString(R.string.not_valid_email))
                        return@setOnClickListener
                    } else if (signup_phone!!.text.toString().equals("")) {
                        signup_phone!!.setError(getString(R.string.mobile_number_empty))
                    } else if (signup_password!!.text.toString().equals("")) {
                        signup_password!!.setError(getString(R.string.password_validation))
                    } else if (signup_password!!.length() < 6) {
                        signup_password!!.setError(getString(R.string.password_size))
                    } else if (signup_confirm_password!!.text.toString().equals("")) {
                        signup_confirm_password!!.setError(getString(R.string.password_validation))
                    } else if (signup_confirm_password!!.length() < 6) {
                        signup_confirm_password!!.setError(getString(R.string.password_size))
                    } else if (!signup_confirm_password!!.text.toString()
                                    .equals(signup_password!!.text.toString())
                    ) {
                        signup_confirm_password!!.setError(getString(R.string.different_passwords))
                    } else {
                            // No server call happens here. The collected fields, including both
                            // passwords and the dial code, are passed as extras to
                            // ActivityAddCard.
                            val intent: Intent = Intent(this, ActivityAddCard::class.java)
                            intent.putExtra("signup_firstname", signup_firstname!!.getText().toString())
                            intent.putExtra("signup_lastname", signup_lastname!!.getText().toString())
                            intent.putExtra("signup_mail", signup_mail!!.getText().toString())
                            intent.putExtra("signup_phone", signup_phone!!.getText().toString())
                            intent.putExtra("dial_code",dial_code!!.text.toString())
                            intent.putExtra("signup_password", signup_password!!.getText().toString())
                            intent.putExtra("signup_confirm_password", signup_confirm_password!!.getText().toString())
                            intent.putExtra("signup_refer_code", signup_refer_code!!.getText().toString())
                            this.startActivity(intent)
                    }
                } else {
                    // Reached when the email is empty or equals the sample address.
                    signup_mail!!.setError(getString(R.string.email_validation))
                }


        }


        btn_terms!!.setOnClickListener{
             // Hands the terms page to whichever app handles ACTION_VIEW; startActivity throws
             // ActivityNotFoundException if no app can handle it.
             val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://demo.rideapp.example/"))
          startActivity(browserIntent)
        }

        // Both icons route to the same handler, which branches on the clicked view's id.
        show_hide_confirm_passowrd!!.setOnClickListener { v -> ShowHidePass(v) }

        show_hide_signin_passowrd!!.setOnClickListener { v -> ShowHidePass(v) }
    }




    private fun isValidEmail(email: String): Boolean {
            val emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")
        val matcher = emailPattern.matcher(email)
        return matcher.matches()
    }


    /**
     * Note that signup_firstname and signup_lastname bind to the layout ids signup_user_firstname
     * and signup_user_lastname.
     */
    private fun findViewElements() {
        tv_signUp =findViewById<NTButton>(R.id.tv_signUp)
        btn_terms =findViewById<NTButton>(R.id.btn_terms)
        signup_firstname =findViewById<NTEditText>(R.id.signup_user_firstname)
        signup_lastname =findViewById<NTEditText>(R.id.signup_user_lastname)
        signup_password =findViewById<NTEditText>(R.id.signup_password)
        signup_refer_code =findViewById<NTEditText>(R.id.signup_refer_code)
        dial_code =findViewById<NTTextView>(R.id.dial_code)
        signup_confirm_password =findViewById<NTEditText>(R.id.signup_confirm_password)
        signup_mail =findViewById<NTEditText>(R.id.signup_mail)
        signup_phone =findViewById<NTEditText>(R.id.signup_phone)
        imgBack = findViewById<ImageView>(R.id.imgBack)
       show_hide_signin_passowrd = findViewById<ImageView>(R.id.show_hide_signin_passowrd)
       show_hide_confirm_passowrd = findViewById<ImageView>(R.id.show_hide_confirm_passowrd)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Any exception from the default back handling is printed instead of crashing; the imgBack
     * listener also goes through here.
     */
    override fun onBackPressed() {
        try {
            super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }




    fun GetToken() {
        try {

            // SharedHelper.getKey is read up to three times; comparing a null result with "" is
            // legal in Kotlin, so both tests run without throwing.
            if (SharedHelper.getKey(context, "device_token") != "" && SharedHelper.getKey(context, "device_token") != null) {
                device_token = SharedHelper.getKey(context, "device_token")
                Utilities.print(TAG, "GCM Registration Token: " + device_token)
            } else {
                device_token = "COULD NOT GET FCM TOKEN"
                Utilities.print(TAG, "Failed to complete token refresh: " + device_token)
            }
        } catch (e: Exception) {
            // Any exception while reading the preference leaves the same fallback text as an empty
            // value.
            device_token = "COULD NOT GET FCM TOKEN"
            Utilities.print(TAG, "Failed to complete token refresh")

        }

        try {
            device_UDID =
                    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            Utilities.print(TAG, "Device UDID:" + device_UDID)
        } catch (e: Exception) {
            // If reading ANDROID_ID throws, device_UDID gets this text, replacing the value set in
            // onCreate.
            device_UDID = "COULD NOT GET UDID"
            e.printStackTrace()
            Utilities.print(TAG, "Failed to complete device UDID")
        }

    }
    /**
     * The visibility state is detected by comparing the field's transformation with the shared
     * PasswordTransformationMethod instance. If it matches, the text is shown through
     * HideReturnsTransformationMethod and the eye-show icon; any other transformation counts as
     * visible, so the first tap on such a field masks it.
     */
    fun ShowHidePass(view: View) {
        if (view.getId()== R.id.show_hide_signin_passowrd){

            if (signup_password!!.getTransformationMethod() == PasswordTransformationMethod.getInstance()){
                show_hide_signin_passowrd!!.setImageResource(R.drawable.ic_icon_eye_show);

                //Show Password
                signup_password!!.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else{
                show_hide_signin_passowrd!!.setImageResource(R.drawable.ic_eye_icon_hide);

                //Hide Password
                signup_password!!.setSelection(signup_password!!.getText()!!.length);
                signup_password!!.setTransformationMethod(PasswordTransformationMethod.getInstance());


            }

        }
        else
            if (view.getId()== R.id.show_hide_confirm_passowrd){

            if (signup_confirm_password!!.getTransformationMethod() == PasswordTransformationMethod.getInstance()){
                show_hide_confirm_passowrd!!.setImageResource(R.drawable.ic_icon_eye_show);

                //Show  Password
                signup_confirm_password!!.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            else{
                show_hide_confirm_passowrd!!.setImageResource(R.drawable.ic_eye_icon_hide);

                //Hide Password
                signup_confirm_password!!.setSelection(signup_confirm_password!!.getText()!!.length);
                signup_confirm_password!!.setTransformationMethod(PasswordTransformationMethod.getInstance());


            }

        }

    }
}
