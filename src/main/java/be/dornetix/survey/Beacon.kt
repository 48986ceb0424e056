/*
 * Holds the identity fields and signed measured power decoded from one iBeacon advertisement.
 */
package be.dornetix.survey

internal data class Beacon(
    val uuid: String, val major: Int, val minor: Int, val txPower: Int
)
