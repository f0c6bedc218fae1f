/*
 * Holds one field's type, value and format, with the format normalized at construction so that
 * appendParam can encode the value.
 */
package io.castle.highwind.android

import kotlin.math.roundToInt

/**
 * A null value sets format 1, which appendParam skips. A format-7 value of 31.3 becomes format 6
 * with the value 31, and a negative format-6 int becomes 0.
 */
class PayloadField(var type: Int, var value: Any?, var format: Int) {

    init {
        when {
            value == null -> format = 1
            format == 7 && (value as Double) > 25.5 -> {
                format = 6
                value = (value as Double).roundToInt()
            }
            format == 6 && (value as Int) < 0 -> value = 0
        }
    }

    /**
     * The low five bits of the type are shifted above the three-bit format code.
     */
    fun header(): String {
        return Base32Encoder.encode(((type and 0x1f) shl 3) or (FieldTypes.code(format) and 0x07))
    }
}
