/*
 * Holds one labelled capture: a timestamp plus sample count, median, mean, spread, range and
 * per-second rate.
 */
package be.dornetix.survey

internal data class Capture(
    val label: String,
    val whenMs: Long,
    val n: Int,
    val median: Int,
    val mean: Double,
    val sd: Double,
    val min: Int,
    val max: Int,
    val perSec: Double
)
