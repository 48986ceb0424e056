/*
 * Records one seen device: address, optional name and beacon, rssi and last-seen time.
 */
package be.dornetix.survey

internal data class Seen(val addr: String, val name: String?, val rssi: Int, val beacon: Beacon?, val lastMs: Long)
