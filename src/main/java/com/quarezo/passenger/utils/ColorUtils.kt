/*
 * Resolves a theme attribute, looked up by name, to its value, and falls back to the given color
 * resource when resolution fails or throws.
 */
package com.quarezo.passenger.utils

import android.app.Activity
import android.util.TypedValue

object ColorUtils {

    fun getColor(activity: Activity, attr: String, fallbackColor: Int): Int {
        val outValue = TypedValue()
        try {
            val resourceID = activity.resources.getIdentifier(attr, "attr", activity.packageName)
            // Passing true follows references, so data holds the final value.
            if (activity.theme.resolveAttribute(resourceID, outValue, true)) {
                return outValue.data
            }
        } catch (e: Exception) {
            // Use the fallback color below
        }
        return activity.resources.getColor(fallbackColor)
    }
}
