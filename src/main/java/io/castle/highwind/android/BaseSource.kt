/*
 * Holds key, url, timestamp and app id; subclasses supply the payload source, version, location
 * refresh and Base64 encoding.
 */
package io.castle.highwind.android

abstract class BaseSource(val key: String, val url: String, val timestamp: String, val appId: String) {

    abstract val source: PayloadSource

    abstract val version: Int

    abstract fun refreshLocation()

    abstract fun encodeBase64(content: ByteArray): String
}
