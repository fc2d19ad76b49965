/*
 * Runs initialize once services are discovered and passes its outcome to the pending connection.
 */
package cc.tellania.utility.ble

import android.bluetooth.BluetoothGatt
import cc.tellania.utility.domain.ConnectionState
import kotlinx.coroutines.CompletableDeferred

suspend fun NativeBleCentral.completeServicesDiscovered(gatt: BluetoothGatt, connection: CompletableDeferred<Boolean>?) {
    val ready = try {
        initialize(gatt)
    } catch (error: Exception) {
        update { current ->
            current.copy(connectionState = ConnectionState.ERROR, errorMessage = error.message ?: "设备初始化失败")
        }
        false
    }
    // Reached after success or a caught failure, so a waiter still resumes.
    connection?.complete(ready)
}
