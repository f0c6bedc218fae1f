package io.castle.highwind.android

class IntervalSlicer(val slices: Int) {

    /**
     * Cuts bounds into equal slices and returns the index of the slice that holds value (the top
     * edge belongs to the last slice) and that slice's bounds.
     */
    fun sliceByValue(bounds: Array<Double>, value: Double): Array<Any> {
        val width = (bounds[1] - bounds[0]) / slices
        val index = Math.min(((value - bounds[0]) / width).toInt(), slices - 1)
        val low = bounds[0] + index * width
        return arrayOf(index, arrayOf(low, low + width))
    }
}
