package io.castle.highwind.android

object GeoHash {

    val encoder = GeoEncoder()

    val longitudeBounds = arrayOf(-180.0, 180.0)
    val latitudeBounds = arrayOf(-90.0, 90.0)
    /**
     * 16 slices per step, so each step yields a 4-bit digit per axis.
     */
    val bounds = IntervalSlicer(16)

    class GeoEncoder {

        fun encode(latitude: Double, longitude: Double, precision: Int): Array<Int> {
            var latb = latitudeBounds
            var lonb = longitudeBounds

            // Each cell narrows both bounds further, so more precision gives a smaller area.
            val out = Array(precision, { 0 })
            (0 until precision).forEach { i ->
                val slicedLat = bounds.sliceByValue(latb, latitude)
                val latbit = slicedLat[0] as Int
                latb = slicedLat[1] as Array<Double>

                val slicedLon = bounds.sliceByValue(lonb, longitude)
                val lonbit = slicedLon[0] as Int
                lonb = slicedLon[1] as Array<Double>

                // Latitude digit in the high nibble, longitude in the low; e.g. 9 and 3 give 147.
                out[i] = latbit * 16 + lonbit
            }

            return out
        }

    }
}
