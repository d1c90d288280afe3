package com.quarezo.passenger.NTUtilites

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.quarezo.passenger.R

/**
 * The device position from Android's LocationManager: the last known fix of the GPS or network
 * provider, kept current by updates from that provider while the tracker lives.
 */
class GPSTracker(private val context: Context) : LocationListener {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var location: Location? = null
    private var canGetLocation = false

    init {
        val provider = when {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> null
        }
        if (provider != null) {
            canGetLocation = true
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
                location = locationManager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                // Location permission not granted (yet): no position until it is.
                e.printStackTrace()
            }
        }
    }

    fun canGetLocation(): Boolean = canGetLocation

    fun getLatitude(): Double = location?.latitude ?: 0.0

    fun getLongitude(): Double = location?.longitude ?: 0.0

    /** Offers to open the location settings when no location provider is on. */
    fun showSettingsAlert() {
        AlertDialog.Builder(context)
            .setTitle(R.string.gps_settings_title)
            .setMessage(R.string.gps_settings_message)
            .setPositiveButton(R.string.action_settings) { _, _ ->
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    override fun onLocationChanged(location: Location) {
        this.location = location
    }

    companion object {
        private const val MIN_TIME_MS = 60_000L
        private const val MIN_DISTANCE_M = 10f
    }
}
