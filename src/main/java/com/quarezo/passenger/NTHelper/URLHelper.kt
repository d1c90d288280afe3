package com.quarezo.passenger.NTHelper

/**
 * Addresses the app links to, and the Stripe publishable key fetched at run time.
 */
object URLHelper {
    private const val BASE_URL = "https://demo.taxiapp.example/"

    const val DRIVER_APP_URL = "https://play.google.com/store/apps/details?id=com.quarezo.driver"

    /** Set by ActivityAddCard from the backend's publishable key. */
    @JvmField
    var STRIPE_TOKEN = ""

    @JvmStatic
    fun getUserProfile(): String = BASE_URL + "api/user/details"
}
