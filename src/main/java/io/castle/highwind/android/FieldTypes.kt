package io.castle.highwind.android

object FieldTypes {

    /**
     * Formats are numbered from 1; the code written in a field's header is one less, e.g. format 5
     * (text) gives 4.
     */
    fun code(format: Int): Int {
        return format - 1
    }
}
