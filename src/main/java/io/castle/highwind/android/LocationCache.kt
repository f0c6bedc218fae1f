package io.castle.highwind.android

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.util.Date

/**
 * The last location fix, filled by HighwindSession.refreshLocation and by the provider listeners.
 */
class LocationCache(val context: Context) {

    var location: Location? = null
    var refreshing: Boolean = false
    var lastRefresh: Date? = null

    val gpsListener = ProviderListener(LocationManager.GPS_PROVIDER)
    val passiveListener = ProviderListener(LocationManager.PASSIVE_PROVIDER)
    val networkListener = ProviderListener(LocationManager.NETWORK_PROVIDER)

    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Asks for updates from the listener's provider on the main looper; does nothing where the
     * permission or the provider is missing.
     */
    fun register(listener: ProviderListener) {
        try {
            locationManager.requestLocationUpdates(listener.provider, 0L, 0f, listener, Looper.getMainLooper())
        } catch (e: SecurityException) {
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Slots are Android's bits for a fix's fields: 1 altitude, 2 speed, 4 bearing.
     */
    fun hasValue(slot: Int): Boolean {
        val fix = location ?: return false
        return when (slot) {
            1 -> fix.hasAltitude()
            2 -> fix.hasSpeed()
            4 -> fix.hasBearing()
            else -> false
        }
    }

    fun readDouble(slot: Int): Double {
        val fix = location ?: return 0.0
        return when (slot) {
            1 -> fix.altitude
            2 -> fix.speed.toDouble()
            4 -> fix.bearing.toDouble()
            else -> 0.0
        }
    }

    inner class ProviderListener(val provider: String) : LocationListener {

        /**
         * A fix ends the running refresh: it is cached and this listener stops its updates.
         */
        override fun onLocationChanged(fix: Location) {
            synchronized(this@LocationCache) {
                location = fix
                lastRefresh = Date()
                refreshing = false
            }
            locationManager.removeUpdates(this)
        }
    }
}
