/*
 * When invoked with no arguments, it stores its device in pendingDeleteState and replaces any
 * device already pending there.
 */
package cc.tellania.utility

import androidx.compose.runtime.MutableState

import cc.tellania.utility.domain.SavedDevice

class HomeDeviceDelete(
    private val device: SavedDevice,
    private val pendingDeleteState: MutableState<SavedDevice?>,
) : Function0<Unit> {
    override fun invoke() {
        pendingDeleteState.value = device
    }
}
