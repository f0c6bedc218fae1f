/*
 * Builds the device payload by reading display, memory, CPU, hardware, locale, telephony, app,
 * battery, cached location and keyboard data. Each value is wrapped in a PayloadField with a type
 * number and a format, then passed to appendParam, which adds one encoded string per kept field.
 * Fields whose value is null are dropped, so the count handed to Payload can be lower than the
 * number of appendParam calls. The hardware flag mask is computed on the first build and cached in
 * sysInfo.sensors. Location fields come from the LocationCache shared with
 * HighwindSession.refreshLocation and appear only when that cache holds data.
 */
package io.castle.highwind.android

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.scottyab.rootbeer.RootBeer
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Produces one Payload per build call; context, locationCache and tier are kept for every later
 * build, and timestamp is handed to PayloadSource.
 */
class DevicePayloadSource(
    val context: Context,
    timestamp: String,
    val locationCache: LocationCache,
    val tier: Int
) : PayloadSource(timestamp) {

    /**
     * Holds the cached sensors mask, so the flag scan below runs at most once per instance.
     */
    val sysInfo: SystemInfo = SystemInfo(context)
    val deviceInfo: DeviceInfo = DeviceInfo(context)

    /**
     * Fields are appended in a fixed order that does not follow their type numbers, for example 24
     * comes right after 19.
     */
    override fun build(): Payload {
        val params = arrayListOf<String>()

        // Device form: car 3, television 2, watch 4, large screen without telephony 1, else 0
        val uiModeManager = deviceInfo.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The UI mode decides first, and the screen-size check only runs for other modes on
        // devices without phone radio. Any device that has a phone radio gets 0.
        val deviceForm = when (uiModeManager.currentModeType) {
            Configuration.UI_MODE_TYPE_CAR -> 3
            Configuration.UI_MODE_TYPE_TELEVISION -> 2
            Configuration.UI_MODE_TYPE_WATCH -> 4
            else -> {
                val formTelephony =
                    deviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (formTelephony.phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                    val formMetrics = DisplayMetrics()
                    val formWindowManager =
                        deviceInfo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val formDisplay = formWindowManager.defaultDisplay
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // From API 17 getRealMetrics gives the full display size, including areas
                        // used by system bars. Older versions fall back to getMetrics.
                        formDisplay.getRealMetrics(formMetrics)
                    } else {
                        formDisplay.getMetrics(formMetrics)
                    }
                    // Physical width and height in inches come from pixels divided by dpi.
                    // Example: 1600 x 2560 px at 320 dpi is 5 x 8 in, a diagonal of about 9.43
                    // that rounds to 9.4, so form 1.
                    val widthSquared = Math.pow((formMetrics.widthPixels / formMetrics.xdpi).toDouble(), 2.0)
                    val diagonal = Math.sqrt(
                        Math.pow((formMetrics.heightPixels / formMetrics.ydpi).toDouble(), 2.0) + widthSquared
                    )
                    // Screen diagonal in inches, rounded to one decimal
                    if ((diagonal * 10).roundToInt() / 10.0 >= 7.0) 1 else 0
                } else {
                    0
                }
            }
        }
        // The mask keeps three bits, so the form values 0 to 4 pass through unchanged.
        appendParam(params, PayloadField(0, deviceForm and 0x07, 4))
        appendParam(params, PayloadField(1, sysInfo.model, 5))

        val language = Locale.getDefault().language
        val country = Locale.getDefault().country
        // Gives "en-US" when a country is set and just "en" when it is empty.
        val locale = if (!country.isNullOrEmpty()) "$language-$country" else language
        appendParam(params, PayloadField(2, locale, 5))

        // Memory in GB, read from the kB value in /proc/meminfo
        val memInfo = sysInfo.readFile("/proc/meminfo")
        val memoryMatcher = sysInfo.memoryPattern.matcher(memInfo)
        val memoryValue = if (memoryMatcher.find()) memoryMatcher.group(1) else null
        // Two divisions by 1024 turn kB into GB, so 3882000 kB gives about 3.70. No match gives
        // 0.0, and PayloadField turns values above 25.5 into rounded ints.
        val memory = if (memoryValue != null) memoryValue.toInt() / 1024.0 / 1024.0 else 0.0
        appendParam(params, PayloadField(3, memory, 7))

        // Screen size in dp, width and height as two bytes each
        val widthMetrics = DisplayMetrics()
        val widthWindowManager = sysInfo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val widthDisplay = widthWindowManager.defaultDisplay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            widthDisplay.getRealMetrics(widthMetrics)
        } else {
            widthDisplay.getMetrics(widthMetrics)
        }
        // Pixels divided by density give dp, for example 1080 px at 2.625 gives 411. The mask
        // keeps 15 bits, and the 0x8000 added below marks the two-byte form.
        val width = (widthMetrics.widthPixels / widthMetrics.density).toInt() and 0x7fff
        val heightMetrics = DisplayMetrics()
        val heightWindowManager = sysInfo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            heightWindowManager.defaultDisplay.getRealMetrics(heightMetrics)
        } else {
            heightWindowManager.defaultDisplay.getMetrics(heightMetrics)
        }
        val height = (heightMetrics.heightPixels / heightMetrics.density).toInt() and 0x7fff
        val resolution = Base32Encoder.encode(width or 0x8000, 2) + Base32Encoder.encode(height or 0x8000, 2)
        appendParam(params, PayloadField(4, resolution, 8))

        val cpuInfo = sysInfo.readFile("/proc/cpuinfo")
        val cpuMatcher = sysInfo.cpuPattern.matcher(cpuInfo)
        var cpuCount = 0
        while (cpuMatcher.find()) {
            cpuCount++
        }
        // Counts the matches of cpuPattern in /proc/cpuinfo, so it stays 0 when nothing matches.
        appendParam(params, PayloadField(5, cpuCount, 6))
        appendParam(params, PayloadField(6, sysInfo.maxCpuFrequency, 6))

        val densityMetrics = DisplayMetrics()
        val densityWindowManager = sysInfo.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val densityDisplay = densityWindowManager.defaultDisplay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            densityDisplay.getRealMetrics(densityMetrics)
        } else {
            densityDisplay.getMetrics(densityMetrics)
        }
        appendParam(params, PayloadField(7, densityMetrics.density.toDouble(), 7))
        appendParam(params, PayloadField(8, deviceInfo.deviceId, 8))
        appendParam(params, PayloadField(9, sysInfo.brand, 5))

        // Hardware capabilities, computed once and cached as a bit mask
        if (sysInfo.sensors == null) {
            // Ten flags in this order: primaryFlag, wifi, GSM or CDMA phone, rooted, GPS, light,
            // compass, accelerometer, magnetic sensor, fingerprint. Fingerprint is always 0 below
            // API 23.
            val flags = arrayOf(
                if (sysInfo.primaryFlag) 1 else 0,
                if (sysInfo.context.packageManager.hasSystemFeature("android.hardware.wifi")) 1 else 0,
                (sysInfo.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).let {
                    if (it.phoneType != TelephonyManager.PHONE_TYPE_GSM && it.phoneType != TelephonyManager.PHONE_TYPE_CDMA) 0 else 1
                },
                RootBeer(sysInfo.context).let {
                    it.setLogging(false)
                    if (it.isRooted) 1 else 0
                },
                if (sysInfo.context.packageManager.hasSystemFeature("android.hardware.location.gps")) 1 else 0,
                if (sysInfo.context.packageManager.hasSystemFeature("android.hardware.sensor.light")) 1 else 0,
                if (sysInfo.context.packageManager.hasSystemFeature("android.hardware.sensor.compass")) 1 else 0,
                if (sysInfo.context.packageManager.hasSystemFeature("android.hardware.sensor.accelerometer")) 1 else 0,
                if ((sysInfo.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) 1 else 0,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (sysInfo.context.packageManager.hasSystemFeature("android.hardware.fingerprint")) 1 else 0
                } else {
                    0
                }
            )
            // After reversing, the first flag ends up in the lowest bit. With only wifi and GPS
            // set the string is "0000010010", which is 18. The flag count is encoded first,
            // followed by ceil(10 / 8) = 2 bytes of bits.
            val reversedFlags = flags.reversedArray()
            val flagBits = reversedFlags.joinToString("").toInt(2)
            sysInfo.sensors = Base32Encoder.encode(reversedFlags.size) +
                    Base32Encoder.encode(flagBits, Math.ceil(reversedFlags.size / 8.0).toInt())
        }
        appendParam(params, PayloadField(10, sysInfo.sensors, 8))
        appendParam(params, PayloadField(11, Build.VERSION.RELEASE, 5))
        appendParam(params, PayloadField(12, "Android", 5))

        val operatorTelephony = deviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        appendParam(params, PayloadField(13, operatorTelephony.networkOperatorName, 5))
        val countryTelephony = deviceInfo.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Only GSM phones report a country ISO. Otherwise the value is null, and the field is
        // dropped.
        val isoCountry =
            if (countryTelephony.phoneType == TelephonyManager.PHONE_TYPE_GSM) countryTelephony.networkCountryIso else null
        appendParam(params, PayloadField(14, isoCountry, 5))

        // The app's own package is expected to exist, so a lookup failure is raised as an
        // AssertionError and not handled.
        val applicationInfo: ApplicationInfo = try {
            deviceInfo.context.packageManager.getApplicationInfo(deviceInfo.context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw AssertionError("Package not found: " + deviceInfo.context.packageName)
        }
        appendParam(params, PayloadField(15, deviceInfo.context.packageManager.getApplicationLabel(applicationInfo).toString(), 5))

        val packageInfo: PackageInfo = try {
            deviceInfo.context.packageManager.getPackageInfo(deviceInfo.context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw AssertionError("Package not found: " + deviceInfo.context.packageName)
        }
        appendParam(params, PayloadField(17, packageInfo.versionName, 5))

        val batteryIntent = sysInfo.context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Level is divided by scale and then multiplied by 100, so level 45 with scale 100 gives
        // 45. A result below 0 is stored as 0 by PayloadField.
        val batteryLevel = ((batteryIntent?.getIntExtra("level", -1) ?: -1).toFloat() /
                (batteryIntent?.getIntExtra("scale", -1) ?: -1) * 100).toInt()
        appendParam(params, PayloadField(18, batteryLevel, 6))

        val chargeIntent = sysInfo.context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = chargeIntent?.getIntExtra("status", -1) ?: -1
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        // Charging or full gives 1 and unknown gives 0. Any other status gives 3 when the plugged
        // extra is 0, and 0 otherwise.
        val chargingState = if (isCharging) {
            1
        } else if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
            0
        } else if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            1
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            2
        } else if ((chargeIntent?.getIntExtra("plugged", -1) ?: -1) == 0) {
            3
        } else {
            0
        }
        appendParam(params, PayloadField(19, chargingState and 0x03, 4))
        appendParam(params, PayloadField(24, timestamp, 5))
        // Each of these three fields is added only when the cache holds a value under that key.
        if (locationCache.hasValue(4)) appendParam(
            params,
            PayloadField(20, locationCache.readDouble(4), 7)
        )
        if (locationCache.hasValue(1)) appendParam(
            params,
            PayloadField(21, locationCache.readDouble(1), 7)
        )
        if (locationCache.hasValue(2)) appendParam(
            params,
            PayloadField(22, locationCache.readDouble(2), 7)
        )

        val loc = locationCache.location
        if (loc != null) {
            // One header byte followed by the geohash of the location
            val header = Array(1) { 176 }
            // Kotlin infix operators group left to right, so this keeps the high nibble of 176 and
            // sets the low four bits, giving 191.
            header[0] = header[0] and 0xf0 or 0xf
            // Five geohash digits follow the header byte. PacketBuilder packs them, and the result
            // is Base64 encoded in URL-safe form with no padding or line breaks.
            val geohash = GeoHash.encoder.encode(loc.latitude, loc.longitude, 5)
            appendParam(
                params,
                PayloadField(
                    23,
                    String(
                        Base64.encode(
                            PacketBuilder.build(header + geohash),
                            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                        )
                    ),
                    5
                )
            )
            // Seconds after 1535000000 Unix seconds: a fix at 1535000100000 ms gives 100. The
            // value is clamped to 0 through 0xfffffff, so earlier fixes give 0.
            val offsetSeconds = (loc.time / 1000 - 1535000000).toInt()
            val ts = Math.max(Math.min(offsetSeconds, 0xfffffff), 0x00)
            // The clamped value goes to the encoder four times, shifted right by 24, 16, 8 and 0
            // bits, most significant part first.
            appendParam(
                params, PayloadField(
                    28, Base32Encoder.encode(ts shr 24) + Base32Encoder.encode(
                        ts shr 16
                    ) + Base32Encoder.encode(ts shr 8) + Base32Encoder.encode(ts), 8
                )
            )
        }

        appendParam(params, PayloadField(25, tier, 4))
        appendParam(params, PayloadField(26, deviceInfo.appId, 5))

        val keyboardLanguages = ArrayList<String>()
        // From API 24 this lists the display names of the system locales. Older versions collect
        // the locales of enabled keyboard-mode input method subtypes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = Resources.getSystem().configuration.locales
            val size = locales.size()
            for (i in 0 until size) {
                keyboardLanguages.add(locales.get(i).displayName)
            }
        } else {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            for (inputMethod in inputMethodManager.enabledInputMethodList) {
                for (subtype in inputMethodManager.getEnabledInputMethodSubtypeList(inputMethod, true)) {
                    if (subtype.mode == "keyboard") {
                        keyboardLanguages.add(subtype.locale)
                    }
                }
            }
        }
        // An empty list becomes null, so the field is dropped and not sent as an empty string.
        val keyboardLanguage = if (keyboardLanguages.isNotEmpty()) keyboardLanguages.joinToString(",") else null
        appendParam(params, PayloadField(27, keyboardLanguage, 5))

        // The count is the number of appended strings, which leaves out the dropped fields.
        return Payload(params.joinToString(""), params.size)
    }
}
