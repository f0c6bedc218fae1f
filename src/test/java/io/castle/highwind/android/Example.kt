/*
 * Runs the library end to end as an app would. It sets up location permission, a recent GPS fix, a
 * charging battery and an ANDROID_ID. It then refreshes location, builds the payload, and prints
 * the version, the field count, the payload text and its Base64 form.
 */
package io.castle.highwind.android

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library as an app calls it, with Robolectric as the Android host: `mvn -B -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // The host's part: location permission, a last known fix, a battery broadcast and an ANDROID_ID.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8584
            longitude = 2.2945
            altitude = 35.0
            speed = 1.5f
            bearing = 90f
            time = System.currentTimeMillis()
            // A current fix time and realtime keep the fix young enough to be taken; a fix a day
            // old is skipped.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(application.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        application.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("status", 2)
        )
        // Hex text, turned into its bytes for the device id field.
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")

        // The app's part.
        val context = application.applicationContext
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val session = HighwindSession("key", context, "https://localhost/", timestamp, context.packageName, 1)
        // Refreshing first lets the build include the altitude, speed, bearing, position and
        // fix-time fields.
        session.refreshLocation()
        val payload = session.source.build()

        println("version: ${session.version}")
        println("fields: ${payload.count}")
        println("payload: ${payload.data}")
        // The Base64 is URL-safe, with no padding and no line breaks.
        println("base64: ${session.encodeBase64(payload.data.toByteArray())}")
    }
}
