/*
 * Supplies fixed Compose labels as composable lambdas, each emitting one Text; most take a
 * RowScope receiver to fit row-style content slots.
 */
package be.dornetix.survey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object FixedTexts {

    internal val grantLabel: @Composable RowScope.() -> Unit = {
        Text("Grant")
    }

    internal val locationSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Location settings")
    }

    internal val bluetoothSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Bluetooth settings")
    }

    internal val rescanLabel: @Composable RowScope.() -> Unit = {
        Text("Rescan")
    }

    /**
     * Takes no receiver, so it fits slots typed as a plain composable, unlike the RowScope labels.
     */
    internal val seatPlaceholder: @Composable () -> Unit = {
        Text("Where are you? e.g. couch arm, left cushion, doorway")
    }

    internal val exportLabel: @Composable RowScope.() -> Unit = {
        Text("Export")
    }
}
