/*
 * Stops scanning after timeoutMillis; cancelling during the wait skips the stop.
 */
package cc.tellania.utility.ble

import kotlinx.coroutines.delay

suspend fun NativeBleCentral.stopScanAfter(timeoutMillis: Long) {
    delay(timeoutMillis)
    stopScan()
}
