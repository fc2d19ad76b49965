package cc.tellania.utility

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/**
 * Scans when every permission is granted. Otherwise the explanation is shown, which then asks for
 * the permissions, unless a prompt was made within the cool-down: then the denial is shown.
 */
fun requestScan(
    app: TellaniaApplication,
    permissions: Array<String>,
    context: Context,
    denied: MutableState<Boolean>,
    explainPermission: MutableState<Boolean>,
) {
    if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        denied.value = false
        app.preferences.clearBlePermissionRequestCooldown()
        app.ble.startScan()
    } else if (app.preferences.canRequestBlePermissions()) {
        explainPermission.value = true
    } else {
        denied.value = true
    }
}
