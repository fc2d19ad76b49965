/*
 * Connects to a saved device by its local id, then shows the detail page on success or a snackbar
 * with the reported error on failure.
 */
package cc.tellania.utility

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cc.tellania.utility.domain.DeviceSnapshot
import cc.tellania.utility.domain.SavedDevice

suspend fun connectToDevice(
    app: TellaniaApplication,
    device: SavedDevice,
    snackbar: SnackbarHostState,
    page: MutableState<Page>,
    snapshot: State<DeviceSnapshot>,
) {
    if (app.ble.connect(device.localDeviceId)) {
        page.value = Page.DETAIL
    } else {
        // The snapshot is read only after connect returns; if it has no error message, the fixed
        // text is shown.
        snackbar.showSnackbar(snapshot.value.errorMessage ?: "Connection failed")
    }
}
