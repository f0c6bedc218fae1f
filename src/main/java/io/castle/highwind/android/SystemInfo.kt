package io.castle.highwind.android

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

class SystemInfo(val context: Context) {

    val model: String = Build.MODEL
    val brand: String = Build.BRAND

    /**
     * The MemTotal line of /proc/meminfo, with its kB value as group 1.
     */
    val memoryPattern: Pattern = Pattern.compile("^MemTotal:\\s*(\\d+) kB", Pattern.MULTILINE)

    /**
     * Matches once for each processor of /proc/cpuinfo.
     */
    val cpuPattern: Pattern = Pattern.compile("^processor\\s*:", Pattern.MULTILINE)

    /**
     * Maximum clock of the first CPU in MHz, from cpufreq's kHz value; 0 when it can't be read.
     */
    val maxCpuFrequency: Int
        get() = (readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").trim().toIntOrNull() ?: 0) / 1000

    /**
     * Whether the primary shared storage is removable.
     */
    val primaryFlag: Boolean
        get() = Environment.isExternalStorageRemovable()

    /**
     * The encoded hardware flags, cached by the first build.
     */
    var sensors: String? = null

    /**
     * The file's text, or "" when it can't be read.
     */
    fun readFile(path: String): String {
        return try {
            File(path).readText()
        } catch (e: IOException) {
            ""
        }
    }
}
