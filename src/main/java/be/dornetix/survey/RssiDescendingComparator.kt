/*
 * Orders Seen entries by rssi, strongest first: -50 sorts before -80.
 */
package be.dornetix.survey

internal class RssiDescendingComparator : Comparator<Seen> {

    override fun compare(a: Seen, b: Seen): Int {
        return compareValues(b.rssi, a.rssi)
    }
}
