package cc.tellania.utility

import cc.tellania.utility.domain.Advertisement
import cc.tellania.utility.domain.FirmwareRelease
import cc.tellania.utility.domain.PrivateProtocol
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every failure, including the download, a false command write or the scan timeout, is caught and
 * reported through dfu.fail instead of thrown. Cancellation of the caller clears the state and is
 * passed on.
 */
suspend fun runFirmwareUpgrade(app: TellaniaApplication, release: FirmwareRelease, rescue: Advertisement?) {
    try {
        val file = app.dfu.download(release.downloadUrl)
        // With a rescue advertisement its device is flashed directly, skipping the reboot and
        // scan.
        val target = if (rescue != null) {
            rescue.deviceId
        } else {
            // Reboot the device into its bootloader, then wait for it to advertise again.
            check(app.ble.writeCommand(PrivateProtocol.enterDfu)) { "Unable to enter DFU" }
            delay(2000)
            app.ble.startScan(30_000)
            // Only advertisements flagged isDfu count; the first one found within 30 seconds wins.
            withTimeoutOrNull(30_000) { app.ble.scanResults.mapNotNull { list -> list.firstOrNull { it.isDfu } }.first().deviceId }
                ?: error("DFU device was not found within 30 seconds")
        }
        app.dfu.start(target, file)
    } catch (cancelled: CancellationException) {
        app.dfu.clearState()
        throw cancelled
    } catch (error: Throwable) {
        app.dfu.fail(error.message ?: "固件升级失败")
    }
}
