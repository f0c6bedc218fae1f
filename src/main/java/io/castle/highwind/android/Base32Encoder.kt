package io.castle.highwind.android

object Base32Encoder {

    private const val DIGITS = "0123456789abcdefghijklmnopqrstuv"

    /**
     * One byte, the low 8 bits of value, as two base-32 digits; e.g. 0x54 gives "2k".
     */
    fun encode(value: Int): String {
        val byte = value and 0xff
        return "${DIGITS[byte shr 5]}${DIGITS[byte and 0x1f]}"
    }

    /**
     * The low bytes of value, most significant first; e.g. 0x812c in two bytes gives "411c".
     */
    fun encode(value: Int, bytes: Int): String {
        return (bytes - 1 downTo 0).joinToString("") { encode(value shr (it * 8)) }
    }

    fun encode(bytes: ByteArray): String {
        return bytes.joinToString("") { encode(it.toInt()) }
    }
}
