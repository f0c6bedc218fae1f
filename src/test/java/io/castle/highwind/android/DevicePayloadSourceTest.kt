/*
 * Checks, under Robolectric, the payload that a session's device source builds. It covers which
 * fields the payload joins and how many, how screen size and watch mode set the first field, and
 * how the battery broadcast sets the charging field. It also checks that hardware flags are
 * computed once for each source.
 */
package io.castle.highwind.android

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevicePayloadSourceTest {

    private val context: Context = RuntimeEnvironment.getApplication().applicationContext

    /**
     * Each call makes a new session, so each source starts with no cached hardware flags; the
     * timestamp string comes back as field 24.
     */
    private fun source() =
        HighwindSession("key", context, "https://localhost/", "1700000000", "app", 3).source as DevicePayloadSource

    /**
     * Encodes one field alone through appendParam, so a test can look for that exact text inside
     * the built payload.
     */
    private fun field(type: Int, value: Any?, format: Int): String {
        val params = mutableListOf<String>()
        source().appendParam(params, PayloadField(type, value, format))
        return params.joinToString("")
    }

    @Test
    fun buildJoinsTheDeviceFields() {
        // The hex text "0aff" becomes the bytes 0x0a and 0xff, which Base32Encoder writes as
        // "0a7v".
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0aff")
        val payload = source().build()

        listOf(
            field(1, Build.MODEL, 5),
            field(2, "en-US", 5),
            field(24, "1700000000", 5),
            field(26, context.packageName, 5),
            "270a7v" // 8: the ANDROID_ID as its bytes
        ).forEach { assertTrue(it, payload.data.contains(it)) }
        // 22 counts every appended field, not only the five checked above.
        assertEquals(22, payload.count)
    }

    @Test
    fun deviceFormTellsLargeScreensAndWatches() {
        // No phone radio plus an 800 by 1280 dp screen makes the first field's value 1; watch mode
        // then makes it 4.
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE)
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi")
        assertTrue(source().build().data.startsWith("0301"))

        shadowOf(context.getSystemService(UiModeManager::class.java))
            .setCurrentModeType(Configuration.UI_MODE_TYPE_WATCH)
        assertTrue(source().build().data.startsWith("0304"))
    }

    @Test
    fun chargingStateFollowsTheBatteryBroadcast() {
        val battery = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100)
        val timestamp = field(24, "1700000000", 5)

        // Status 2 gives charging value 1, and status 3 with nothing plugged gives 3; in both
        // cases the field sits right before field 24.
        context.sendStickyBroadcast(Intent(battery).putExtra("status", 2))
        assertTrue(source().build().data.contains(field(19, 1, 4) + timestamp))

        context.sendStickyBroadcast(Intent(battery).putExtra("status", 3).putExtra("plugged", 0))
        assertTrue(source().build().data.contains(field(19, 3, 4) + timestamp))
    }

    @Test
    fun hardwareFlagsAreComputedOnceAndReused() {
        val source = source()
        source.build()
        val flags = source.sysInfo.sensors!!
        val wifi = context.packageManager.hasSystemFeature("android.hardware.wifi")
        // Flipping wifi changes what a fresh computation would give, so an unchanged result shows
        // that the cached string was reused.
        shadowOf(context.packageManager).setSystemFeature("android.hardware.wifi", !wifi)

        assertTrue(source.build().data.contains(field(10, flags, 8)))
        assertEquals(flags, source.sysInfo.sensors)
        // A new source computes them again and sees the change.
        val fresh = source()
        fresh.build()
        assertNotEquals(flags, fresh.sysInfo.sensors)
    }
}
