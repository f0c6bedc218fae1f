package io.castle.highwind.android

/**
 * The joined encoded fields and how many were appended.
 */
class Payload(val data: String, val count: Int)
