/*
 * Renders the FirmwareRelease at index i as a full-width elevated card holding its
 * ReleaseCardContent. Clicking the card runs a ReleaseChoose handler built from that release and
 * chosenState.
 */
package cc.tellania.utility

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cc.tellania.utility.domain.FirmwareRelease

class ReleaseItemContent(
    private val items: List<Any?>,
    private val chosenState: MutableState<FirmwareRelease?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An item that is not a FirmwareRelease throws ClassCastException here.
        val release = items[i] as FirmwareRelease
        // Remembered per release, so the same handler survives recomposition until the release
        // changes.
        val onClick = remember(release) { ReleaseChoose(release, chosenState) }
        ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            ReleaseCardContent(release)
        }
    }
}
