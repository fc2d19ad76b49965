/*
 * When invoked with no arguments, it passes its stored device to onDevice.
 */
package cc.tellania.utility

import cc.tellania.utility.domain.SavedDevice

class HomeDeviceSelect(
    private val onDevice: Function1<SavedDevice, Unit>,
    private val device: SavedDevice,
) : Function0<Unit> {
    override fun invoke() {
        onDevice(device)
    }
}
