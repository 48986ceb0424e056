package be.dornetix.survey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value holds fixed text and captures nothing, so one shared instance serves every use.
 */
object ComposableSingletonsMainActivityKt {

    /**
     * The RowScope receiver lets it fill row-scoped content slots.
     */
    internal val `lambda$-1128106632`: @Composable RowScope.() -> Unit = {
        Text("Grant")
    }

    internal val `lambda$703650799`: @Composable RowScope.() -> Unit = {
        Text("Location settings")
    }

    internal val `lambda$-1011947792`: @Composable RowScope.() -> Unit = {
        Text("Bluetooth settings")
    }

    internal val `lambda$1567420913`: @Composable RowScope.() -> Unit = {
        Text("Rescan")
    }

    internal val `lambda$-149628918`: @Composable () -> Unit = {
        Text("Where are you? e.g. couch arm, left cushion, doorway")
    }

    internal val `lambda$28129105`: @Composable RowScope.() -> Unit = {
        Text("Export")
    }
}
