/*
 * Gathers small screen helpers: alert dialogs built with AlertDialog.Builder, keyboard hiding,
 * Logcat output of API calls, email checking, and rewriting of server timestamps into a day-first
 * 12-hour form. Companion members marked @JvmStatic are static to Java callers. showCustomAlert
 * lacks that mark, so Java reaches it through Companion. Each dialog helper returns without
 * showing anything when its context is null. LAYOUT_VALUE is mutable shared state that any caller
 * can read or write.
 */
package com.quarezo.passenger.NTUtilites

import android.content.Context
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.quarezo.passenger.NTFragment.ShowCustomAlertClickListener
import androidx.core.content.ContextCompat
import com.quarezo.passenger.NTCustomView.NTBoldTextView
import com.quarezo.passenger.NTCustomView.NTTextView
import com.quarezo.passenger.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Logging, alerts, keyboard and date helpers shared by the screens. Some are called on the class,
 * others on an instance, as their callers do.
 */
class Utilities {

    /** Shows message in a plain dialog whose OK only closes it. */
    fun showAlert(context: Context?, message: String?) {
        // The elvis return turns a null context into a no-op. With cancelling off, Back and
        // outside taps leave the dialog up.
        AlertDialog.Builder(context ?: return)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    fun hideKeypad(context: Context?, view: View?) {
        // The safe call and nullable cast give a null manager for a null context, so the hide
        // below is then skipped.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (view != null) {
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /** "2020-01-31 18:05:00" becomes "31-01-2020 06:05 PM". */
    fun parseDateToddMMyyyy(time: String): String = reformat(time, "yyyy-MM-dd HH:mm:ss")

    /** "2020-01-31T18:05:00.000000Z" becomes "31-01-2020 06:05 PM"; what follows the seconds is ignored. */
    fun parseDateToddMMyyyyT(time: String): String = reformat(time, "yyyy-MM-dd'T'HH:mm:ss")

    /**
     * Locale.US keeps the digits and the AM/PM marker out of the device language. parse reads only
     * as much text as the pattern needs, which is why trailing characters pass. Text that does not
     * fit the pattern throws ParseException, and it goes to the caller.
     */
    private fun reformat(time: String, inputPattern: String): String {
        val date = SimpleDateFormat(inputPattern, Locale.US).parse(time)
        // hh is the 1-12 hour and a is the marker, so 00:30 prints as 12:30 AM. Both formats use
        // the device time zone, so the clock time is not shifted.
        return SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US).format(date!!)
    }

    companion object {
        const val ALERT_SUCCESS = 0
        const val ALERT_ERROR = 1
        const val ALERT_WARNING = 2

        /** Which of FragmentHome's bottom layouts is showing. */
        var LAYOUT_VALUE = 0

        @JvmStatic
        fun print(tag: String, message: String) {
            Log.d(tag, message)
        }

        @JvmStatic
        fun PrintAPI_URL(url: String, params: String) {
            // The URL and its params are joined by one space into a single log line.
            Log.d("API_URL", "$url $params")
        }

        @JvmStatic
        fun printAPI_Response(response: String) {
            Log.d("API_RESPONSE", response)
        }

        @JvmStatic
        fun isValidEmail(email: CharSequence): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        /** An app-titled dialog with message and OK. */
        @JvmStatic
        fun commonAlert(context: Context?, message: String?) {
            // For a null context the title is null as well, and dispalyDialog then returns at once
            // without building anything.
            dispalyDialog(context, context?.getString(R.string.app_name), message)
        }

        @JvmStatic
        fun dispalyDialog(context: Context?, title: String?, message: String?) {
            AlertDialog.Builder(context ?: return)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }

        /**
         * The custom alert layout; msg_type (ALERT_*) picks the title colour and icon, any other
         * value keeps the default colour and shows no icon. Returns the dialog, which OK dismisses.
         */
        fun showCustomAlert(context: Context?, msg_type: Int, title: String?, desc: String?): AlertDialog? {
            if (context == null) return null
            // The layout is inflated with no parent, so the dialog, not a parent view, decides how
            // the layout's root is sized.
            val dialogView = LayoutInflater.from(context).inflate(R.layout.layout_custom_alert, null)
            val alertDialog = AlertDialog.Builder(context).setCancelable(false).setView(dialogView).create()
            val alertTitle: NTBoldTextView = dialogView.findViewById(R.id.alert_title)
            val alertDesc: NTTextView = dialogView.findViewById(R.id.alert_desc)
            val alertImage: ImageView = dialogView.findViewById(R.id.alert_image)
            // ALERT_ERROR (1), for example, paints the title R.color.red and shows icon_error.
            when (msg_type) {
                ALERT_SUCCESS -> {
                    alertTitle.setTextColor(ContextCompat.getColor(context, R.color.green))
                    alertImage.setImageResource(R.drawable.icon_success)
                }
                ALERT_ERROR -> {
                    alertTitle.setTextColor(ContextCompat.getColor(context, R.color.red))
                    alertImage.setImageResource(R.drawable.icon_error)
                }
                ALERT_WARNING -> {
                    alertTitle.setTextColor(ContextCompat.getColor(context, R.color.quantum_yellow))
                    alertImage.setImageResource(R.drawable.icon_warning)
                }
            }
            alertTitle.text = title
            alertDesc.text = desc
            dialogView.findViewById<View>(R.id.btnOk).setOnClickListener(ShowCustomAlertClickListener(alertDialog))
            // requestWindowFeature has to come before the dialog installs its content, which
            // happens on show, so it sits after create and before show. The transparent window
            // lets only the inflated layout's own drawing show.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            alertDialog.show()
            return alertDialog
        }
    }
}
