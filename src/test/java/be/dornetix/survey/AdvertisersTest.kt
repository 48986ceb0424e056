/*
 * Checks the list of other advertisers: fourteen devices are played through Radio, and the
 * rendered rows must show only the twelve strongest, strongest first, with iBeacon major/minor,
 * names and a marker on the target.
 */
package be.dornetix.survey

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Radio

/** The twelve strongest advertisers heard, the target marked. */
class AdvertisersTest : AppTest() {

    @Test fun listsTheTwelveStrongestWithTheirIBeaconAndNameAndMarksTheTarget() {
        launch()
        // Twelve plain advertisers from -81 to -70 dBm; the address's last byte repeats the RSSI
        // digits, so each row can be matched.
        for (rssi in 81 downTo 70) Radio.advertise("AA:00:00:00:00:$rssi,-$rssi")
        Radio.advertise(ibeacon("C0:FF:EE:00:00:01", -65, major = 3, minor = 4))
        Radio.advertise(ibeacon("F1:22:33:44:55:66", -50, uuid = "00112233445566778899aabbccddeeff", name = "Shelf tag"))
        pass(250)
        // The heading counts all fourteen, though only twelve rows are listed.
        shows("Everything else advertising (14)")
        val lines = compose.onAllNodes(hasText(" dBm  ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("  -50 dBm  F1:22:33:44:55:66  iBeacon 1/2  Shelf tag", "▶ -65 dBm  C0:FF:EE:00:00:01  iBeacon 3/4") +
            (70..79).map { "  -$it dBm  AA:00:00:00:00:$it" }, lines)
    }
}
