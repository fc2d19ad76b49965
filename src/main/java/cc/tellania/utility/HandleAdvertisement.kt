/*
 * Acts on a scanned advertisement. Devices in DFU mode go to firmware recovery without a
 * connection attempt. Other devices are connected, saved, selected and shown on the home page. If
 * the connection fails, the error is shown and scanning starts again.
 */
package cc.tellania.utility

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import cc.tellania.utility.domain.Advertisement
import cc.tellania.utility.domain.SavedDevice

suspend fun handleAdvertisement(
    app: TellaniaApplication,
    advertisement: Advertisement,
    snackbar: SnackbarHostState,
    rescueTarget: MutableState<Advertisement?>,
    page: MutableState<Page>,
    savedDevices: MutableState<List<SavedDevice>>,
    selected: MutableState<SavedDevice?>,
) {
    // Devices advertising in DFU mode go straight to firmware recovery
    if (advertisement.isDfu) {
        rescueTarget.value = advertisement
        page.value = Page.FIRMWARE
        return
    }

    if (app.ble.connect(advertisement.deviceId, 1)) {
        val device = SavedDevice(
            advertisement.deviceId,
            advertisement.name,
        )
        app.devices.upsert(device)
        // The list is read back from the store after the upsert, so the UI shows the stored list
        // rather than a locally edited copy.
        savedDevices.value = app.devices.list()
        selected.value = device
        page.value = Page.HOME
    } else {
        snackbar.showSnackbar(app.ble.snapshot.value.errorMessage ?: "Connection failed")
        // showSnackbar suspends until the snackbar is dismissed, so the new scan starts only after
        // that.
        app.ble.startScan()
    }
}
