/*
 * Checks the diagnostic card: its lines for Bluetooth, location services, permissions and scan
 * state, the buttons that request permission or open settings, the Rescan path after a failed or
 * impossible scan, and the card leaving once any packet is seen.
 */
package be.dornetix.survey

import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.Radio

/** The "Why nothing is showing" card, its lines and its buttons. */
class CardTest : AppTest() {

    @Test fun namesWhatIsMissingAndItsButtonsOpenTheFixes() {
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        // No permissions granted; Bluetooth is then turned off after launch, and a 250 ms step
        // lets the card pick that up.
        launch(*emptyArray())
        shadowOf(adapter).setEnabled(false)
        pass(250)
        shows("bluetooth: OFF")
        shows("location services: OFF — a BLE scan returns nothing without it")
        shows("permissions: SCAN MISSING, LOCATION MISSING")
        shows("scanning: false")
        shows("advertising packets seen: 0")
        hidden("Rescan")
        val asked = shadowOf(activity).lastRequestedPermission
        click("Grant")
        // Grant must issue a fresh permission request, not leave the earlier one as the last.
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        click("Location settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        click("Bluetooth settings")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun showsAFailedScanRescansAndGoesOnceAPacketArrives() {
        launch()
        shows("permissions: scan ok, precise location")
        // Fails the app's one registered scan callback with code 2.
        scanner.scanCallbacks.single().onScanFailed(2)
        pass(250)
        shows("scanning: false  (startScan failed, code 2)")
        click("Rescan")
        pass(250)
        shows("scanning: true")
        hidden("startScan failed")
        // Not the target, yet any packet counts as seen and the card goes.
        Radio.advertise("5C:E9:1E:11:22:33,-49,Headphones")
        pass(250)
        hidden("Why nothing is showing")
    }

    @Test fun rescanStartsTheScanWhenBluetoothWasTurnedOnAfterLaunch() {
        shadowOf(adapter).setBleScanAlwaysAvailable(false)   // so no LE scanner while Bluetooth is off
        launch(bluetooth = false)
        // With the scanner unavailable, the card shows code -1.
        shows("scanning: false  (startScan failed, code -1)")
        shadowOf(adapter).setEnabled(true)
        pass(250)
        click("Rescan")
        pass(250)
        shows("scanning: true")
        assertEquals(1, scanner.activeScans.size)
    }
}
