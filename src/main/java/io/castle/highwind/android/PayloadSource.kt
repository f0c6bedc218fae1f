/*
 * Base class for payload builders: build collects fields, and appendParam turns each field into
 * its encoded string.
 */
package io.castle.highwind.android

abstract class PayloadSource(val timestamp: String) {

    fun appendParam(params: MutableList<String>, field: PayloadField) {
        // Fields without a value are left out
        if (field.format == 1) return

        // The branch casts field.value to the type that each code expects, so a field built with
        // the wrong value type throws ClassCastException.
        when (FieldTypes.code(field.format)) {
            0, 1, 2 ->
                params.add(field.header())
            3 -> {
                params.add(field.header() + Base32Encoder.encode(field.value as Int))
            }
            4 -> {
                // Strings are cut to 200 characters before encoding, and the encoded length is
                // written before the data.
                val encoded = Sequences.encode((field.value as String).take(200), 255)
                params.add(field.header() + Base32Encoder.encode(encoded.size) + Base32Encoder.encode(encoded))
            }
            5 -> {
                val v = field.value as Int
                // Values above 127 use the two-byte form: the low 15 bits with the top bit set, so
                // 300 becomes 0x812C.
                params.add(field.header() + if (v > 127) Base32Encoder.encode(
                    (v and 0x7fff) or 0x8000,
                    2
                ) else Base32Encoder.encode(
                    v
                ))
            }
            6 -> {
                params.add(
                    field.header() + Base32Encoder.encode(
                        Math.rint((field.value as Double) * 10).toInt()
                    )
                )
            }
            7 -> {
                // The value must already be an encoded string, and it is added after the header
                // unchanged.
                params.add(
                    field.header() + field.value as String
                )
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    abstract fun build(): Payload

}
