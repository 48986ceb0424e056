/*
 * Runs full arm, stow and measure cycles on the app's clock and checks the vibration pattern, the
 * screen-on flag and the capture entry's statistics at each stage.
 */
package be.dornetix.survey

import android.os.VibratorManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Radio

/** Arm, 15 s to stow, 20 s measuring, then a capture entry. */
class CaptureTest : AppTest() {

    private val pattern get() = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator).pattern
    /**
     * Infix and binds tighter than !=, so this tests the flag bit.
     */
    private val screenKeptOn get() = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

    @Test fun capturesTheTargetsPacketsOfTheMeasuringWindow() {
        launch()
        compose.onNodeWithText("Which seat is it on?").requestFocus()
        pass(500)
        shows("Where are you? e.g. couch arm, left cushion, doorway")
        compose.onNodeWithText("Which seat is it on?").performTextInput("couch arm")
        click("Arm — 15s to stow, then 20s measuring")
        assertArrayEquals(longArrayOf(0, 60, 100, 60), pattern)
        assertEquals(true, screenKeptOn)
        // Six seconds into the 15 s stow, so 9 s remain.
        pass(6000)
        shows("stow it now… 9s")
        Radio.advertise(ibeacon("C0:FF:EE:00:00:01", -40))   // heard while stowing: not counted
        // Now 15.5 s after arming: measuring has begun.
        pass(9500)
        assertArrayEquals(longArrayOf(0, 250), pattern)
        shows("measuring…")
        for (rssi in listOf(-60, -61, -63, -66)) { Radio.advertise(ibeacon("C0:FF:EE:00:00:01", rssi)); pass(4000) }
        // Four packets over 16 s, then past the 35 s end of the window.
        pass(5000)
        assertArrayEquals(longArrayOf(0, 120, 120, 120), pattern)
        assertEquals(false, screenKeptOn)
        shows("Captures (1)")
        // Worked from -60, -61, -63, -66: the middle pair gives median -62, mean -62.5, population
        // sd sqrt(21/4) ≈ 2.3, and 4 packets over 20 s give 0.2/s.
        shows("median -62 dBm  ·  mean -62.5  ·  sd 2.3  ·  -66…-60  ·  4 pkts (0.2/s)")
        compose.onAllNodesWithText("couch arm").assertCountEquals(1)   // the entry's; the field is cleared
    }

    @Test fun anEmptyWindowIsNotHeardAndABlankLabelUnnamed() {
        launch()
        // No label typed and no packets: the whole window passes empty.
        capture("")
        shows("(unnamed)")
        shows("NOT HEARD — 0 packets in 20s")
    }
}
