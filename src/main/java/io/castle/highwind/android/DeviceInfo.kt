package io.castle.highwind.android

import android.content.Context
import android.provider.Settings

class DeviceInfo(val context: Context) {

    /**
     * The ANDROID_ID's hex text as the bytes it stands for, already encoded; null when not set.
     */
    val deviceId: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.let { id ->
            Base32Encoder.encode(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        }

    /**
     * The app's package name, its application id.
     */
    val appId: String
        get() = context.packageName
}
