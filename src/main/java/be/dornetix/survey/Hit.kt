/*
 * Records one signal strength reading with the millisecond time it was taken.
 */
package be.dornetix.survey

internal data class Hit(val atMs: Long, val rssi: Int)
