/*
 * Draws one row of a lazy list of saved devices as a card. Each row pairs a device with its
 * connection state and with click and delete handlers. The class holds the list and the shared
 * state, so one instance can be invoked for each index.
 */
package cc.tellania.utility

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cc.tellania.utility.domain.ConnectionState
import cc.tellania.utility.domain.DeviceSnapshot
import cc.tellania.utility.domain.SavedDevice

class HomeDeviceItem(
    private val items: List<SavedDevice>,
    private val snapshot: DeviceSnapshot,
    private val onDevice: (SavedDevice) -> Unit,
    private val pendingDelete: MutableState<SavedDevice?>,
) {
    /**
     * i must be a valid index into items, or items[i] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val device = items[i]
        // Only the device behind the current snapshot shows its live connection state
        val connection = if (snapshot.deviceId == device.localDeviceId) snapshot.connectionState else ConnectionState.DISCONNECTED
        // The handler is rebuilt only when onDevice or the device changes, so recompositions reuse
        // it.
        val select = remember(onDevice, device) { HomeDeviceSelect(onDevice, device) }
        // Keyed on the device only, so the pendingDelete holder captured on first creation is
        // kept.
        val remove = remember(device) { HomeDeviceDelete(device, pendingDelete) }
        DeviceGarageCard(
            device = device,
            state = connection,
            onClick = select,
            onDelete = remove,
        )
    }
}
