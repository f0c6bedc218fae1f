package io.castle.highwind.android

object PacketBuilder {

    /**
     * One byte a value, each keeping its low 8 bits.
     */
    fun build(values: Array<Int>): ByteArray {
        return ByteArray(values.size) { values[it].toByte() }
    }
}
