/*
 * Checks the permission flow: with nothing granted, the app asks for scan and both location
 * permissions and shows only the card, and answering through the activity's result callback starts
 * one unfiltered low-latency scan.
 */
package be.dornetix.survey

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The permission request, and the scan that starts once it is granted. */
class PermissionTest : AppTest() {

    /** Answers the app's permission request as the dialog does, allowing only [allowed]. */
    private fun answer(vararg allowed: String) {
        // Grants the allowed ones in the shadow app as well as in the result array, so both agree;
        // results follow the request's order.
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*allowed)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) {
                if (request.requestedPermissions[it] in allowed) PERMISSION_GRANTED else PERMISSION_DENIED })
        // Lets the app react before the assertions.
        pass(250)
    }

    @Test fun withoutPermissionItAsksForAllThreeAndShowsOnlyTheCard() {
        launch(*emptyArray())
        assertEquals(listOf(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shows("permissions: SCAN MISSING, LOCATION MISSING")
        // No live reading without permission.
        hidden("DORNETIX")
        assertTrue(scanner.activeScans.isEmpty())
        answer(BLUETOOTH_SCAN, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val scan = scanner.activeScans.single()
        // No scan filter: every advertiser is delivered, and the app picks out the target itself.
        assertTrue(scan.scanFilters().isNullOrEmpty())
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)
        shows("DORNETIX — not heard")
    }

    @Test fun coarseLocationAloneIsEnoughToScan() {
        launch(*emptyArray())
        // Fine location denied, coarse allowed.
        answer(BLUETOOTH_SCAN, ACCESS_COARSE_LOCATION)
        assertEquals(1, scanner.activeScans.size)
        shows("permissions: scan ok, approximate location (fine)")
        shows("DORNETIX — not heard")
    }
}
