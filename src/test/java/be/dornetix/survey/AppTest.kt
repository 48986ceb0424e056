package be.dornetix.survey

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Radio

const val TARGET = "8c5396e2d6a34bdb826d3aa518021ead"

/** A line for the radio stand-in: an iBeacon advertisement, measured power -59. */
fun ibeacon(addr: String, rssi: Int, uuid: String = TARGET, major: Int = 1, minor: Int = 2, name: String = "") =
    "$addr,$rssi,$name,004C,0215$uuid%04x%04xc5".format(major, minor)

/** Launches MainActivity, with Bluetooth on unless told otherwise, and drives the app's clock. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var activity: MainActivity
    val app get() = RuntimeEnvironment.getApplication()
    val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    fun launch(vararg granted: String = arrayOf(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), bluetooth: Boolean = true) {
        shadowOf(app).grantPermissions(*granted)
        shadowOf(adapter).setEnabled(bluetooth)
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        pass(250)
    }

    /** Runs the app's clock on by at least ms, in the 250 ms steps of the screen's loop. */
    fun pass(ms: Long) {
        val end = SystemClock.elapsedRealtime() + ms
        while (SystemClock.elapsedRealtime() < end) {
            compose.mainClock.advanceTimeBy(250)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
    }

    /** Types the label, arms a capture and plays the target's packets, one a second, in its 20 s window. */
    fun capture(label: String, vararg rssi: Int) {
        if (label.isNotEmpty()) compose.onNodeWithText("Which seat is it on?").performTextInput(label)
        click("Arm — 15s to stow, then 20s measuring")
        pass(15500)
        for (r in rssi) { Radio.advertise(ibeacon("C0:FF:EE:00:00:01", r)); pass(1000) }
        pass(21000 - 1000L * rssi.size)
    }

    /** Scrolls to the node, with the clock running (a scroll never ends on a paused clock), then clicks it. */
    fun click(text: String) {
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText(text).performScrollTo()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText(text).performClick()
    }

    fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()
    fun hidden(text: String) = compose.onNodeWithText(text, substring = true).assertDoesNotExist()
}
