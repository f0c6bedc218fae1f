/*
 * Turns a latitude and longitude into an array of combined digits by narrowing both coordinate
 * ranges with a shared IntervalSlicer.
 */
package io.castle.highwind.android

object GeoHash {

    val encoder = GeoEncoder()

    val longitudeBounds = arrayOf(-180.0, 180.0)
    val latitudeBounds = arrayOf(-90.0, 90.0)
    val slicer = IntervalSlicer(16)

    class GeoEncoder {

        // Every step slices the current latitude and longitude bounds and keeps the narrowed
        // bounds for the next step. The two digits are packed together, so latDigit 9 and lonDigit
        // 3 give 147.
        fun encode(latitude: Double, longitude: Double, precision: Int): Array<Int> {
            var latBounds = latitudeBounds
            var lonBounds = longitudeBounds

            val out = Array(precision, { 0 })
            (0 until precision).forEach { i ->
                val slicedLat = slicer.sliceByValue(latBounds, latitude)
                val latDigit = slicedLat[0] as Int
                latBounds = slicedLat[1] as Array<Double>

                val slicedLon = slicer.sliceByValue(lonBounds, longitude)
                val lonDigit = slicedLon[0] as Int
                lonBounds = slicedLon[1] as Array<Double>

                out[i] = latDigit * 16 + lonDigit
            }

            return out
        }

    }
}
