package cc.tellania.utility

import androidx.compose.runtime.MutableState
import cc.tellania.utility.domain.Advertisement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Marks the device as connecting and connects, clearing the mark when done. */
fun connectDevice(
    item: Advertisement,
    scope: CoroutineScope,
    connectingDeviceId: MutableState<String?>,
    onDevice: suspend (Advertisement) -> Unit,
): () -> Unit = {
    connectingDeviceId.value = item.deviceId
    scope.launch {
        try {
            onDevice(item)
        } finally {
            // Cleared even when onDevice throws or is cancelled, so a failed connect does not
            // leave the mark set.
            connectingDeviceId.value = null
        }
    }
}
