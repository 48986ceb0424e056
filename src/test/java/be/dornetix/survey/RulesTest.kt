/*
 * Unit checks of parseIBeacon and median, run without the app.
 */
package be.dornetix.survey

import java.util.HexFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the app rests on: the iBeacon parser and the median. */
class RulesTest {

    /**
     * The major and minor bytes have the high bit set, so a signed read would come out negative.
     */
    private val frame = HexFormat.of().parseHex("0215${TARGET}8001ffffc5")

    @Test fun parseIBeaconReadsMajorAndMinorUnsignedAndTxPowerSigned() {
        assertEquals(Beacon("8c5396e2-d6a3-4bdb-826d-3aa518021ead", 32769, 65535, -59), parseIBeacon(frame))
    }

    @Test fun parseIBeaconRefusesMissingShortOrMistypedData() {
        assertNull(parseIBeacon(null))
        assertNull(parseIBeacon(frame.copyOf(22)))
        assertNull(parseIBeacon(frame.copyOf().also { it[0] = 3 }))
        // Wrong length byte; the lines above cover null, 22 bytes and a wrong type byte.
        assertNull(parseIBeacon(frame.copyOf().also { it[1] = 0x14 }))
    }

    @Test fun medianTakesTheMiddleOrRoundsTheMiddlePairsAverage() {
        assertEquals(-65, median(listOf(-60, -70, -65)))
        // The middle pair is -63 and -60.
        assertEquals(-61, median(listOf(-63, -70, -50, -60)))   // -61.5 rounds up
        assertEquals(0, median(emptyList()))
    }
}
