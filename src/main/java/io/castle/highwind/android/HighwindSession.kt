/*
 * Provides a session whose payload source is a DevicePayloadSource bound to the session's own
 * LocationCache. refreshLocation fills that cache with location listeners and a last-known fix,
 * and encodeBase64 gives URL-safe text without padding.
 */
package io.castle.highwind.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import java.util.Date
import java.util.concurrent.TimeUnit

open class HighwindSession(
    key: String,
    context: Context,
    url: String,
    timestamp: String,
    appId: String,
    tier: Int
) : BaseSource(key, url, timestamp, appId) {

    val locationCache = LocationCache(context)

    override val source: PayloadSource =
        DevicePayloadSource(context, timestamp, locationCache, tier)

    override val version: Int
        get() = 2

    /**
     * The whole check-and-start runs under the cache lock, so concurrent callers cannot both
     * register listeners.
     */
    override fun refreshLocation() {
        synchronized(locationCache) {
            // Skip while a refresh is running or the last one is less than two minutes old
            if (locationCache.refreshing || (locationCache.lastRefresh != null &&
                            Math.abs(Date().time - locationCache.lastRefresh!!.time) <= 120000)
            ) {
                return
            }

            // The flag is set before the listeners are registered, so a repeated call returns
            // early even while this one is still running.
            locationCache.refreshing = true

            locationCache.register(locationCache.gpsListener)
            locationCache.register(locationCache.passiveListener)
            locationCache.register(locationCache.networkListener)

            // A last-known fix is only read with fine or coarse permission. Without either, the
            // listeners above are the only source.
            if (locationCache.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || locationCache.context.checkCallingOrSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val locationManager =
                    locationCache.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                // GPS is tried first, then passive, then network, and the first fix found is used.
                var location: Location? = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (location == null) {
                    location =
                        locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    if (location == null) {
                        location =
                            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    }
                }

                if (location != null) {
                    // On API 17 and later the age is taken from the monotonic elapsed-realtime
                    // clock, which ignores wall-clock changes. Older versions use wall time.
                    val diff = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        TimeUnit.HOURS.convert(
                            SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos,
                            TimeUnit.NANOSECONDS
                        )
                    } else {
                        TimeUnit.HOURS.convert(
                            System.currentTimeMillis() - location.time,
                            TimeUnit.MILLISECONDS
                        )
                    }

                    // HOURS.convert truncates, so a fix 23 h 59 min old counts as 23 and is
                    // accepted.
                    if (diff < 24)
                        locationCache.location = location
                }
            }
        }
    }

    override fun encodeBase64(content: ByteArray): String {
        return Base64.encodeToString(content, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }
}
