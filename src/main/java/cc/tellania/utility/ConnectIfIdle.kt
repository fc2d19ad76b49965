/*
 * Returns a handler that starts connecting to the device only when no attempt is running, holding
 * its id in shared state until that attempt ends.
 */
package cc.tellania.utility

import androidx.compose.runtime.MutableState
import cc.tellania.utility.domain.Advertisement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Connects only if not already connecting. */
fun connectIfIdle(
    item: Advertisement,
    scope: CoroutineScope,
    connectingDeviceId: MutableState<String?>,
    onDevice: suspend (Advertisement) -> Unit,
): () -> Unit = {
    if (connectingDeviceId.value == null) {
        // Set before launching, so a second call made before the coroutine runs finds the slot
        // taken and does nothing.
        connectingDeviceId.value = item.deviceId
        scope.launch {
            try {
                onDevice(item)
            } finally {
                // Cleared in finally, so a failed or cancelled attempt still frees the slot.
                connectingDeviceId.value = null
            }
        }
    }
}
