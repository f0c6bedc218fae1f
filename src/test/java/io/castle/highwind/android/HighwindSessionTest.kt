package io.castle.highwind.android

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

/**
 * Tests a session's location handling under Robolectric. A refresh takes a recent last-known GPS
 * fix only with permission, and never within two minutes of the last refresh or while one runs. A
 * fix that reaches a listener ends a running refresh. The tests also check that the fix's fields
 * and time land in the payload, the time clamped to its range, and that Base64 is URL-safe.
 */
@RunWith(RobolectricTestRunner::class)
class HighwindSessionTest {

    private val application = RuntimeEnvironment.getApplication()
    private val session = HighwindSession("key", application, "https://localhost/", "1700000000", "app", 3)
    /**
     * Tests read and set the session's location cache directly to check or force its state.
     */
    private val cache = session.locationCache
    private val locationManager = application.getSystemService(LocationManager::class.java)

    /** A fresh GPS fix taken 0x01020304 seconds after the payload's base time. */
    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 45.0
        longitude = 90.0
        altitude = 100.0
        speed = 2f
        bearing = 12.5f
        // Fix time in milliseconds, 0x01020304 seconds past the base time, which field 28 writes
        // as the four bytes "01020304".
        time = (1535000000L + 0x01020304) * 1000
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun lastKnownFix(granted: Boolean) {
        if (granted) shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix())
    }

    @Test
    fun refreshLocationFillsTheLocationFields() {
        lastKnownFix(true)
        session.refreshLocation()

        val data = session.source.build().data
        // Each expected text is a field's two-digit header followed by its value; e.g. "3t" is
        // 125, bearing 12.5 in tenths, and "34" is altitude 100.
        listOf(
            "563t", // 20: bearing 12.5 in tenths
            "5d34", // 21: altitude 100 as an int
            "5m0k", // 22: speed 2.0 in tenths
            "5s08" + "3m1o3n" + "21".repeat(5), // 23: "v8wAAAAA", header 0xbf and cells 0xcc 0 0 0 0
            "7701020304" // 28: seconds since the base time
        ).forEach { assertTrue(it, data.contains(it)) }
    }

    @Test
    fun fixTimeIsClampedToItsRange() {
        // 0x10000005 seconds past the base is clamped to 0x0fffffff, "0f7v7v7v"; a time before the
        // base gives 0.
        cache.location = fix().apply { time = (1535000000L + 0x10000005) * 1000 }
        assertTrue(session.source.build().data.contains("770f7v7v7v"))
        cache.location = fix().apply { time = 1534999000L * 1000 }
        assertTrue(session.source.build().data.contains("7700000000"))
    }

    @Test
    fun withoutPermissionNoLastKnownFixIsRead() {
        lastKnownFix(false)
        session.refreshLocation()
        assertNull(cache.location)
    }

    @Test
    fun refreshIsSkippedWithinTwoMinutesOrWhileRunning() {
        lastKnownFix(true)
        // A refresh 60 s ago is within the two-minute window, so no fix is read.
        cache.lastRefresh = Date(System.currentTimeMillis() - 60000)
        session.refreshLocation()
        assertNull(cache.location)

        cache.lastRefresh = null
        cache.refreshing = true
        session.refreshLocation()
        assertNull(cache.location)
    }

    @Test
    fun aFixADayOldIsNotTaken() {
        lastKnownFix(true)
        // Advancing the clock a day makes the stored fix too old to take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24))
        session.refreshLocation()
        assertNull(cache.location)
    }

    @Test
    fun aFixThatReachesAListenerEndsTheRefresh() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With no last-known fix, the refresh stays running and waits on provider listeners.
        session.refreshLocation()
        assertTrue(cache.refreshing)

        shadowOf(locationManager).simulateLocation(fix())
        // Listeners run on the main looper, so it must be idled before the fix is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(cache.refreshing)
        assertNotNull(cache.lastRefresh)
        assertEquals(45.0, cache.location!!.latitude, 0.0)
    }

    @Test
    fun encodeBase64IsUrlSafeWithoutPaddingOrBreaks() {
        // Bytes 0xfb 0xff encode with '-' and '_' and no '=' padding; 100 bytes give a long line
        // that must still hold no '\n'.
        assertEquals("-_8", session.encodeBase64(byteArrayOf(-5, -1)))
        assertFalse(session.encodeBase64(ByteArray(100)).contains('\n'))
    }
}
