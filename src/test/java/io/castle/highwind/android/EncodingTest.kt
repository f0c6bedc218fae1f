package io.castle.highwind.android

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EncodingTest {

    private val source = object : PayloadSource("test") {
        override fun build() = Payload("", 0)
    }

    private fun append(field: PayloadField): String {
        val params = mutableListOf<String>()
        source.appendParam(params, field)
        return params.joinToString("")
    }

    @Test
    fun fieldsFallBackByTheirValue() {
        assertEquals("", append(PayloadField(3, null, 7)))
        // 31.4 goes out as the int 31 (format 6); 25.5 stays in tenths (format 7, 255)
        assertEquals("0t0v", append(PayloadField(3, 31.4, 7)))
        assertEquals("0u7v", append(PayloadField(3, 25.5, 7)))
        assertEquals("1d00", append(PayloadField(5, -3, 6)))
    }

    @Test
    fun intsAbove127TakeTwoBytesWithTheTopBitSet() {
        assertEquals("1d3v", append(PayloadField(5, 127, 6)))
        assertEquals("1d411c", append(PayloadField(5, 300, 6)))
    }

    @Test
    fun textIsCutTo200CharactersAfterItsLength() {
        assertEquals("0c68" + "31".repeat(200), append(PayloadField(1, "a".repeat(250), 5)))
        assertEquals("0c026359", append(PayloadField(1, "\u00e9", 5)))
    }

    @Test
    fun geoHashCellsNarrowBothAxes() {
        // Latitude 10 lies in slice 8 of [-90, 90], then slice 14 of [0, 11.25]; longitude 20
        // likewise in slice 8 of [-180, 180], then 14 of [0, 22.5].
        assertArrayEquals(arrayOf(0x88, 0xee), GeoHash.encoder.encode(10.0, 20.0, 2))
        // The top edge belongs to the last slice.
        assertArrayEquals(arrayOf(0xff, 0xff), GeoHash.encoder.encode(90.0, 180.0, 2))
    }
}
