package com.quarezo.passenger.NTHelper

import android.content.Context

/**
 * Key/value store of the app's settings and session, kept in one SharedPreferences file.
 */
object SharedHelper {
    private const val PREFS_NAME = "Cache"

    @JvmStatic
    fun putKey(context: Context, key: String, value: String?) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /** Gives "" for a key never stored. */
    @JvmStatic
    fun getKey(context: Context, key: String): String {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "") ?: ""
    }

    @JvmStatic
    fun clearSharedPreferences(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
