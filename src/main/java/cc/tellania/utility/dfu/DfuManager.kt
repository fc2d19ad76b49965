/*
 * Downloads a firmware ZIP into the app cache, checks its size and leading bytes, then hands it to
 * the Nordic DFU service and publishes every phase through one StateFlow. Call download first and
 * start afterwards. start registers the shared listener, and completion, abort, error or a failed
 * download unregister it again. The listener turns library callbacks into DfuState values on a
 * single 0–100 scale: connecting is 40, preparation is 55, transfer runs from 60 to 100 and
 * validation is 99.
 */
package cc.tellania.utility.dfu

import android.content.Context
import cc.tellania.utility.domain.FirmwareDownloadRules
import cc.tellania.utility.network.CatalogClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

class DfuManager(
    private val context: Context,
    private val network: CatalogClient = CatalogClient()
) {
    /**
     * This is the only writer of the state. Download, start and the listener callbacks all replace
     * its value.
     */
    private val _state = MutableStateFlow(DfuState())
    val state: StateFlow<DfuState> = _state.asStateFlow()

    /** Downloads firmware into the cache (at most 50 MB) and rejects content that is not a ZIP file. */
    suspend fun download(url: String): File = withContext(Dispatchers.IO) {
        _state.value = DfuState(phase = "下载固件", running = true)
        val connection = network.openAuthenticatedConnection(url)
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw IllegalStateException("下载失败 ($code)")
            val declaredSize = connection.contentLengthLong
            // The limit 52,428,800 equals 50 × 1024 × 1024. A length of -1 means the server did
            // not report one, and that skips both checks here.
            if (declaredSize > 52_428_800L) throw IllegalStateException("固件文件超过 50 MB 安全上限")
            // Twice the declared size must be free. For example, a 10 MB firmware needs 20 MB of
            // usable cache space.
            if (declaredSize > 0 && context.cacheDir.usableSpace < declaredSize * 2) throw IllegalStateException("存储空间不足")
            // The current time in the name gives each download its own file in the firmware
            // subfolder.
            val file = File(File(context.cacheDir, "firmware").apply { mkdirs() }, "firmware_${System.currentTimeMillis()}.zip")
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(16_384)
                    var downloaded = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloaded += read
                        // A missing or false HTTP length must not bypass the compressed-size limit.
                        if (downloaded > 52_428_800L) throw IllegalStateException("固件文件超过 50 MB 安全上限")
                        output.write(buffer, 0, read)
                        _state.value = _state.value.copy(
                            progress = FirmwareDownloadRules.workflowProgress(downloaded, declaredSize)
                        )
                    }
                }
            }
            file.inputStream().use { input ->
                val header = byteArrayOf(input.read().toByte(), input.read().toByte())
                // The first two bytes must match the ZIP file signature. The file is deleted
                // before failing so that no invalid firmware stays in the cache.
                if (!header.contentEquals(byteArrayOf(0x50, 0x4B))) {
                    file.delete()
                    throw IllegalStateException("下载内容不是有效 ZIP 固件")
                }
            }
            _state.value = DfuStateTransitions.waitingForDfu()
            file
        } catch (error: Throwable) {
            // The failed state is published first. The error is then rethrown so the caller also
            // sees it.
            fail(error.message ?: "固件下载失败")
            throw error
        } finally {
            // The connection is closed on both success and failure.
            connection.disconnect()
        }
    }

    fun start(deviceId: String, firmware: File) {
        // This starts at 40, the same value onDeviceConnecting reports, so progress does not jump
        // backwards.
        _state.value = DfuState(phase = "正在连接 DFU", progress = 40, running = true)
        // Registering before the service starts means early callbacks reach the listener.
        DfuServiceListenerHelper.registerProgressListener(context, listener)
        DfuServiceInitiator(deviceId)
            .setDeviceName("TELLANIA-DFU")
            .setNumberOfRetries(2)
            .setZip(firmware.absolutePath)
            .start(context, TellaniaDfuService::class.java)
    }

    fun clearState() {
        _state.value = DfuState()
    }

    private fun update(phase: String, progress: Int) {
        _state.value = _state.value.copy(phase = phase, progress = progress, running = true)
    }

    internal fun fail(message: String) {
        _state.value = DfuStateTransitions.failed(_state.value, message)
        DfuServiceListenerHelper.unregisterProgressListener(context, listener)
    }

    /**
     * A single listener instance lets the same object be both registered and unregistered.
     */
    private val listener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnecting(deviceAddress: String) = update("正在连接 DFU", 40)
        override fun onDfuProcessStarting(deviceAddress: String) = update("准备传输", 55)
        override fun onDfuProcessStarted(deviceAddress: String) = update("传输固件", 60)
        override fun onProgressChanged(
            deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float,
            currentPart: Int, partsTotal: Int
        ) {
            _state.value = _state.value.copy(
                phase = "传输固件", progress = 60 + percent.coerceIn(0, 100) * 40 / 100,
                speedBytesPerSecond = (speed * 1_000).toInt(), currentPart = currentPart,
                totalParts = partsTotal, running = true
            )
        }
        override fun onFirmwareValidating(deviceAddress: String) = update("验证固件", 99)
        override fun onDfuCompleted(deviceAddress: String) {
            // A fresh state is used so that speed and part counters from the transfer are cleared.
            _state.value = DfuState(phase = "升级完成", progress = 100, complete = true)
            DfuServiceListenerHelper.unregisterProgressListener(context, this)
        }
        override fun onDfuAborted(deviceAddress: String) = fail("DFU 已中止")
        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String) {
            fail("$message ($error)")
        }
    }
}
