/*
 * Drives the live reading through packets that age out of the 4 s window and checks its median,
 * count and range.
 */
package be.dornetix.survey

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import stubs.Radio

/** The median RSSI of the target's packets over the last 4 s. */
class LiveReadingTest : AppTest() {

    @Test fun showsMedianCountAndRangeOfTheLastFourSecondsOfTargetPackets() {
        launch()
        shows("Dornetix survey")
        shows("DORNETIX — not heard")
        Radio.advertise(ibeacon("C0:FF:EE:00:00:01", -70))
        pass(1000)
        Radio.advertise(ibeacon("C0:FF:EE:00:00:01", -60))
        Radio.advertise(ibeacon("C0:FF:EE:00:00:01", -65))
        // Another UUID: ignored, so three packets count.
        Radio.advertise(ibeacon("C0:FF:EE:00:00:02", -40, uuid = "00112233445566778899aabbccddeeff"))
        pass(250)
        // Median of -70, -60 and -65.
        compose.onNodeWithText("-65 dBm").assertExists()
        shows("median of 3 packets in the last 4s  ·  -70 to -60")
        pass(3000)   // the first packet is now older than 4 s
        shows("median of 2 packets in the last 4s  ·  -65 to -60")
        // Now 4.5 s past the last two packets, so none remain.
        pass(1250)
        shows("DORNETIX — not heard")
        shows("no packets in the last 4s")
    }
}
