package io.castle.highwind.android

object Sequences {

    /**
     * The text's UTF-8 bytes, at most maxBytes of them, so that a one-byte length can precede them.
     */
    fun encode(text: String, maxBytes: Int): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return if (bytes.size > maxBytes) bytes.copyOf(maxBytes) else bytes
    }
}
