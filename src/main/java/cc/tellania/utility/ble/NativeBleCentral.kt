/*
 * Android BLE central that scans for advertisers, connects over GATT to one device at a time and
 * folds each decoded characteristic value into one DeviceSnapshot StateFlow. connect first
 * rediscovers the device by scanning, then calls connectGatt; the callbacks chain from connection
 * to an MTU request, to service discovery, to completeServicesDiscovered launched on the
 * main-thread scope. Every read, write and descriptor write takes operationMutex and parks on one
 * of four CompletableDeferred fields, which the matching gatt callback completes. disconnect and a
 * STATE_DISCONNECTED callback complete those waiters with false, so suspended operations return
 * instead of hanging. User-facing messages go out on the events SharedFlow.
 */
package cc.tellania.utility.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import cc.tellania.utility.domain.AdapterState
import cc.tellania.utility.domain.Advertisement
import cc.tellania.utility.domain.BatteryCodec
import cc.tellania.utility.domain.BleAdvertisementRules
import cc.tellania.utility.domain.BleCommandRules
import cc.tellania.utility.domain.CalibrationOutcome
import cc.tellania.utility.domain.ConnectionState
import cc.tellania.utility.domain.CyclingPowerParser
import cc.tellania.utility.domain.DeviceLogParser
import cc.tellania.utility.domain.DeviceSnapshot
import cc.tellania.utility.domain.LogTransferState
import cc.tellania.utility.domain.PrivateProtocol
import cc.tellania.utility.domain.PrivateResponse
import cc.tellania.utility.domain.ProtocolException
import cc.tellania.utility.domain.SensorCodec
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class NativeBleCentral(private val context: Context) {
    companion object {
        val BATTERY_SERVICE: UUID = uuid16(0x180F)
        val BATTERY_LEVEL: UUID = uuid16(0x2A19)
        val POWER_SERVICE: UUID = uuid16(0x1818)
        val POWER_MEASUREMENT: UUID = uuid16(0x2A63)
        val SENSOR_SERVICE: UUID = UUID.fromString("A8541002-072B-8FB3-274B-3C570000F274")
        val SENSOR_CHARACTERISTIC: UUID = UUID.fromString("A8542200-072B-8FB3-274B-3C570000F274")
        val PRIVATE_SERVICE: UUID = UUID.fromString("A8541001-072B-8FB3-274B-3C570000F274")
        val PRIVATE_CHARACTERISTIC: UUID = UUID.fromString("A8542102-072B-8FB3-274B-3C570000F274")
        /**
         * Client Characteristic Configuration descriptor; enableNotification writes
         * ENABLE_NOTIFICATION_VALUE here so the peripheral starts sending notifications.
         */
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Expands a 16-bit assigned number into the Bluetooth base UUID, e.g. 0x180F gives
         * 0000180F-0000-1000-8000-00805F9B34FB.
         */
        private fun uuid16(value: Int) = UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", value))
    }

    /**
     * Null when the system offers no Bluetooth service; adapter is read through a getter on each
     * use, and adapterStateNow maps a missing adapter to UNAVAILABLE.
     */
    private val manager: BluetoothManager? = context.getSystemService(BluetoothManager::class.java)
    private val adapter: BluetoothAdapter? get() = manager?.adapter
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the others; Main.immediate
     * runs them on the main thread without an extra dispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serialises GATT operations so that only one waits on each pending field at a time and every
     * callback completes the deferred of the operation that issued it.
     */
    private val operationMutex = Mutex()

    private val _adapterState = MutableStateFlow(adapterStateNow())
    val adapterState: StateFlow<AdapterState> = _adapterState.asStateFlow()
    private val _scanResults = MutableStateFlow<List<Advertisement>>(emptyList())
    val scanResults: StateFlow<List<Advertisement>> = _scanResults.asStateFlow()
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()
    private val _snapshot = MutableStateFlow(DeviceSnapshot())
    val snapshot: StateFlow<DeviceSnapshot> = _snapshot.asStateFlow()
    /**
     * With collectors attached, tryEmit succeeds until 16 messages are buffered and returns false
     * after that; with no collector the message is simply dropped.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * Guard read by startScan and stopScan; _isScanning mirrors it for observers.
     */
    private var scanning = false
    private var scanStopJob: Job? = null
    private var logTransferTimeoutJob: Job? = null
    /**
     * Keyed by device address, so repeated advertisements from one device replace its entry
     * instead of adding rows; cleared at the start of each scan.
     */
    private val advertisements = linkedMapOf<String, Advertisement>()
    private var gatt: BluetoothGatt? = null
    private var currentDeviceId: String? = null
    private val powerParser = CyclingPowerParser()
    /**
     * Replaced, not reset, by beginLogTransfer and clearLogTransfer, so each transfer starts from
     * an empty parser.
     */
    private var logParser = DeviceLogParser()

    /**
     * Each is installed before an operation is issued and completed by its callback, or with false
     * by disconnect or a disconnection callback.
     */
    private var pendingConnection: CompletableDeferred<Boolean>? = null
    private var pendingWrite: CompletableDeferred<Boolean>? = null
    private var pendingRead: CompletableDeferred<Boolean>? = null
    private var pendingDescriptorWrite: CompletableDeferred<Boolean>? = null

    /**
     * Single and batched results both go through accept; a failure clears both scanning flags so a
     * later startScan is allowed.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = accept(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach(::accept)
        override fun onScanFailed(errorCode: Int) {
            scanning = false
            _isScanning.value = false
            _events.tryEmit("扫描失败 ($errorCode)")
        }
    }

    fun refreshAdapterState() { _adapterState.value = adapterStateNow() }

    /**
     * Does nothing unless the adapter is READY and no scan is running; otherwise clears earlier
     * results and schedules the stop. rediscoverScanWindow relies on this clearing so only fresh
     * advertisements count.
     */
    fun startScan(timeoutMillis: Long = 3_000, lowPower: Boolean = false) {
        refreshAdapterState()
        if (_adapterState.value != AdapterState.READY || scanning) return
        advertisements.clear(); _scanResults.value = emptyList()
        val settings = ScanSettings.Builder()
            .setScanMode(if (lowPower) ScanSettings.SCAN_MODE_LOW_POWER else ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // No scan filter is passed, so every advertisement reaches accept, which does the
        // filtering.
        adapter?.bluetoothLeScanner?.startScan(null, settings, scanCallback)
        scanning = true; _isScanning.value = true
        scanStopJob?.cancel()
        // The job is stored so that stopScan or the next startScan can cancel a pending stop.
        scanStopJob = scope.launch { stopScanAfter(timeoutMillis) }
    }

    fun stopScan() {
        // Any exception from the platform call is swallowed so the flags below are still cleared.
        if (scanning) runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        scanning = false; _isScanning.value = false; scanStopJob?.cancel()
    }

    /**
     * Returns true only once the snapshot reaches READY. It reuses a live link after a battery
     * read succeeds, refuses a second concurrent connect to the same id, and drops any other
     * device. After a successful rediscovery it makes up to retries attempts with growing pauses:
     * for retries = 3 the attempts are 0, 1 and 2, with 1000 ms and 2000 ms pauses and none after
     * the last. With retries = 0 the loop never runs and the state becomes ERROR.
     */
    suspend fun connect(deviceId: String, retries: Int = 3): Boolean {
        if (
            currentDeviceId == deviceId &&
            _snapshot.value.connectionState == ConnectionState.READY
        ) {
            if (verifyConnection()) return true
            disconnect()
        }
        // A connect already under way for this id is left alone; this call returns false instead
        // of opening a second GATT client.
        if (
            currentDeviceId == deviceId &&
            _snapshot.value.connectionState in setOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED)
        ) return false
        if (currentDeviceId != null && currentDeviceId != deviceId) disconnect()
        update { it.copy(deviceId = deviceId, connectionState = ConnectionState.CONNECTING, errorMessage = null) }
        if (!rediscover(deviceId)) {
            update { it.copy(connectionState = ConnectionState.ERROR, errorMessage = "未重新发现已保存设备") }
            return false
        }
        // The rediscovery scan is stopped before connecting.
        stopScan()
        repeat(retries) { attempt ->
            update { it.copy(connectionState = ConnectionState.CONNECTING, errorMessage = null) }
            val connected = runCatching {
                // getRemoteDevice throws IllegalArgumentException for a malformed address;
                // runCatching turns that into a failed attempt.
                val device = adapter?.getRemoteDevice(deviceId) ?: return@runCatching false
                // Set before connectGatt so the catch below can tell whether disconnect ran during
                // this attempt, since disconnect clears it.
                currentDeviceId = deviceId
                val completion = CompletableDeferred<Boolean>()
                pendingConnection = completion
                gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                try {
                    // A 30-second timeout throws TimeoutCancellationException; currentDeviceId is
                    // still this id then, so the catch yields false and the loop retries.
                    withTimeout(30_000) { completion.awaitConnected() }
                } finally {
                    // Cleared only if it is still this attempt's deferred, since disconnect may
                    // already have nulled or cancelled it.
                    if (pendingConnection === completion) pendingConnection = null
                }
            }.getOrElse {
                // disconnect cancels the waiter and drops the device: connect ends, with no retry.
                if (it is CancellationException && currentDeviceId != deviceId) return false
                false
            }
            // A completed waiter alone is not enough; initialize must also have marked the
            // snapshot READY.
            if (connected && _snapshot.value.connectionState == ConnectionState.READY) return true
            // Closes the half-open client and resets the snapshot before the next attempt, which
            // sets currentDeviceId again.
            disconnect()
            if (attempt < retries - 1) delay(1_000L * (attempt + 1))
        }
        update { it.copy(connectionState = ConnectionState.ERROR, errorMessage = "连接设备失败") }
        return false
    }

    /**
     * Cancelling pendingConnection, rather than completing it, makes a suspended connect see a
     * CancellationException with currentDeviceId cleared, so it returns without retrying. The
     * other waiters complete with false so their operations return at once. With nothing connected
     * it only resets fields and the snapshot.
     */
    fun disconnect() {
        logTransferTimeoutJob?.cancel(); logTransferTimeoutJob = null
        pendingConnection?.cancel(); pendingConnection = null
        pendingWrite?.complete(false); pendingWrite = null
        pendingRead?.complete(false); pendingRead = null
        pendingDescriptorWrite?.complete(false); pendingDescriptorWrite = null
        gatt?.disconnect(); gatt?.close(); gatt = null
        currentDeviceId = null
        update { it.copy(deviceId = null, connectionState = ConnectionState.DISCONNECTED) }
    }

    /**
     * Log commands first need notifications on the private characteristic, since their replies
     * arrive as notifications. Each failure path cancels the timer armed by beginLogTransfer and,
     * for readLogs, clears isReceiving, undoing what beginLogTransfer set. Other commands go
     * straight to the write.
     */
    suspend fun writeCommand(command: ByteArray): Boolean {
        val isLogCommand = command.contentEquals(PrivateProtocol.readLogs) ||
            command.contentEquals(PrivateProtocol.clearLogs)
        if (isLogCommand) {
            val active = gatt
            val characteristic = active?.getService(PRIVATE_SERVICE)
                ?.getCharacteristic(PRIVATE_CHARACTERISTIC)
            if (active == null || characteristic == null) {
                logTransferTimeoutJob?.cancel()
                if (command.contentEquals(PrivateProtocol.readLogs)) update { it.copy(logs = it.logs.copy(isReceiving = false)) }
                return false
            }
            // Writes the CCCD again on every log command, so notifications are re-enabled even if
            // the device had turned them off.
            if (!enableNotification(active, characteristic)) {
                logTransferTimeoutJob?.cancel()
                if (command.contentEquals(PrivateProtocol.readLogs)) update { it.copy(logs = it.logs.copy(isReceiving = false)) }
                _events.tryEmit("日志读取失败：设备通知未就绪")
                return false
            }
        }
        val written = writeCommandToPrivateCharacteristic(command)
        if (isLogCommand && !written) {
            logTransferTimeoutJob?.cancel()
            if (command.contentEquals(PrivateProtocol.readLogs)) {
                update { it.copy(logs = it.logs.copy(isReceiving = false)) }
            }
            _events.tryEmit("日志命令发送失败")
        }
        return written
    }

    /**
     * Holds operationMutex for the whole write. When BleCommandRules.awaitsWriteCallback returns
     * false the method returns true as soon as the write is issued; otherwise it waits up to 8 s
     * for onCharacteristicWrite. API 33+ uses the overload that returns a status code, older
     * versions set characteristic.value and use the boolean-returning call.
     */
    private suspend fun writeCommandToPrivateCharacteristic(command: ByteArray): Boolean = operationMutex.withLock {
        val characteristic = gatt?.getService(PRIVATE_SERVICE)?.getCharacteristic(PRIVATE_CHARACTERISTIC) ?: return false
        val waitsForWrite = BleCommandRules.awaitsWriteCallback(command)
        // Installed before issuing the write, so a callback that arrives at once still finds a
        // deferred to complete.
        pendingWrite = if (waitsForWrite) CompletableDeferred() else null
        val issued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt?.writeCharacteristic(
                characteristic,
                command,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ) == BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = command
            @Suppress("DEPRECATION")
            gatt?.writeCharacteristic(characteristic) == true
        }
        if (!issued) {
            pendingWrite = null
            return false
        }
        if (!waitsForWrite) return true
        try {
            // A disconnect during the wait completes the deferred with false, so this returns
            // false before the timeout.
            withTimeout(8_000) { pendingWrite?.await() ?: false }
        } catch (_: TimeoutCancellationException) {
            false
        } finally {
            pendingWrite = null
        }
    }

    /**
     * The result arrives later through onReadRemoteRssi, which updates rssi only on success.
     */
    fun readRssi() { gatt?.readRemoteRssi() }

    /**
     * Captures the sensor offset before calibrating and returns it with the offset seen at
     * completion. calibrationSuccess is reset to null first so a result from an earlier run is not
     * carried into this one. On a failed send the outcome is false with the current offset; on
     * timeout result is null, so success is false and the after-offset is null.
     */
    suspend fun calibrate(timeoutMillis: Long = 30_000): CalibrationOutcome {
        val before = _snapshot.value.sensor?.offset
        update { it.copy(calibrationSuccess = null) }
        if (!writeCommand(PrivateProtocol.calibrate)) {
            val current = _snapshot.value
            return CalibrationOutcome(false, before, current.sensor?.offset)
        }
        val result = withTimeoutOrNull(timeoutMillis) {
            snapshot.first { it.isCalibrationDone() }
        }
        return CalibrationOutcome(
            result?.calibrationSuccess == true,
            before,
            result?.sensor?.offset
        )
    }

    /**
     * Used by connect to test an apparently READY link: true only if a battery-level read
     * completes with success and a non-empty value within 5 s.
     */
    private suspend fun verifyConnection(): Boolean = operationMutex.withLock {
        val characteristic = gatt?.getService(BATTERY_SERVICE)?.getCharacteristic(BATTERY_LEVEL) ?: return false
        pendingRead = CompletableDeferred()
        if (!gatt!!.readCharacteristic(characteristic)) return false
        runCatching { withTimeout(5_000) { pendingRead?.await() ?: false } }.getOrDefault(false)
    }

    /**
     * Runs after service discovery on the connection's gatt and returns false if a newer client
     * has replaced it. Battery read and notification are optional and their results ignored.
     * Failing to enable private notifications puts the snapshot in ERROR. Six info queries follow
     * 120 ms apart, then optional power and sensor notifications. Each step takes operationMutex
     * and waits for its callback, so the steps run strictly in order.
     */
    internal suspend fun initialize(activeGatt: BluetoothGatt): Boolean {
        if (gatt != activeGatt) return false
        activeGatt.getService(BATTERY_SERVICE)?.getCharacteristic(BATTERY_LEVEL)?.let { battery ->
            readCharacteristic(activeGatt, battery); enableNotification(activeGatt, battery)
        }
        val privateReady = activeGatt.getService(PRIVATE_SERVICE)?.getCharacteristic(PRIVATE_CHARACTERISTIC)?.let {
            enableNotification(activeGatt, it)
        } == true
        if (!privateReady) {
            update { it.copy(connectionState = ConnectionState.ERROR, errorMessage = "设备通知启用失败") }
            // emit suspends until buffered or delivered, unlike tryEmit used elsewhere.
            _events.emit("设备通知启用失败")
            return false
        }
        listOf(
            PrivateProtocol.readSerialNumber,
            PrivateProtocol.readFirmwareVersion,
            PrivateProtocol.readModel,
            PrivateProtocol.readDeviceId,
            PrivateProtocol.readDac,
            PrivateProtocol.readAdcOffset,
        ).forEach { command ->
            writeCommand(command)
            // Write results are ignored; the replies arrive through handlePrivate, which fills the
            // matching snapshot fields.
            delay(120)
        }
        activeGatt.getService(POWER_SERVICE)?.getCharacteristic(POWER_MEASUREMENT)?.let { enableNotification(activeGatt, it) }
        activeGatt.getService(SENSOR_SERVICE)?.getCharacteristic(SENSOR_CHARACTERISTIC)?.let { enableNotification(activeGatt, it) }
        // Every earlier step suspends, and a disconnect in that time nulls or replaces gatt or
        // sets DISCONNECTED. Without this recheck a dropped link could be marked READY.
        if (gatt != activeGatt || _snapshot.value.connectionState == ConnectionState.DISCONNECTED) {
            return false
        }
        activeGatt.readRemoteRssi()
        update { it.copy(connectionState = ConnectionState.READY) }
        return true
    }

    /**
     * Reports only whether the read succeeded with a non-empty value; the value itself reaches the
     * snapshot through handleValue in the read callback.
     */
    private suspend fun readCharacteristic(activeGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean =
        operationMutex.withLock {
            pendingRead = CompletableDeferred()
            if (!activeGatt.readCharacteristic(characteristic)) {
                pendingRead = null
                return false
            }
            try {
                withTimeout(8_000) { pendingRead?.await() ?: false }
            } catch (_: TimeoutCancellationException) {
                false
            } finally {
                pendingRead = null
            }
        }

    private suspend fun enableNotification(activeGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean =
        operationMutex.withLock {
            // Local registration only; the CCCD write below is what tells the peripheral to
            // notify. A characteristic without a CCCD returns false.
            if (!activeGatt.setCharacteristicNotification(characteristic, true)) return false
            val descriptor = characteristic.getDescriptor(CCCD) ?: return false
            val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            pendingDescriptorWrite = CompletableDeferred()
            val issued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activeGatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                descriptor.value = value
                @Suppress("DEPRECATION")
                activeGatt.writeDescriptor(descriptor)
            }
            if (!issued) {
                pendingDescriptorWrite = null
                return false
            }
            try {
                withTimeout(8_000) { pendingDescriptorWrite?.await() ?: false }
            } catch (_: TimeoutCancellationException) {
                false
            } finally {
                pendingDescriptorWrite = null
            }
        }

    /**
     * Runs on the thread the platform uses for GATT callbacks, not on scope; work that must
     * suspend is moved into scope.launch.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(activeGatt: BluetoothGatt, status: Int, newState: Int) {
            // Service discovery is not started here but from onMtuChanged, once the 185-byte MTU
            // request is answered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                gatt = activeGatt
                update { it.copy(connectionState = ConnectionState.CONNECTED, errorMessage = null) }
                activeGatt.requestMtu(185)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Releases every suspended operation with false so none waits for its full timeout
                // after the link drops.
                pendingConnection?.complete(false)
                pendingWrite?.complete(false)
                pendingRead?.complete(false)
                pendingDescriptorWrite?.complete(false)
                update {
                    it.copy(
                        connectionState = ConnectionState.DISCONNECTED,
                        errorMessage = if (status == BluetoothGatt.GATT_SUCCESS) {
                            null
                        } else {
                            "GATT $status"
                        }
                    )
                }
                // The client is always closed, but gatt is cleared only when it is this same
                // object, so a late callback from an old connection cannot drop a newer one.
                activeGatt.close()
                if (gatt == activeGatt) {
                    gatt = null
                }
            }
        }

        override fun onMtuChanged(activeGatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery runs whatever the MTU status, so a rejected MTU request still lets the
            // connection proceed.
            activeGatt.discoverServices()
        }

        override fun onServicesDiscovered(activeGatt: BluetoothGatt, status: Int) {
            // Read now because connect's finally block or disconnect may clear pendingConnection
            // before the launched coroutine runs.
            val waiter = pendingConnection
            if (status != BluetoothGatt.GATT_SUCCESS) {
                waiter?.complete(false)
                update {
                    it.copy(
                        connectionState = ConnectionState.ERROR,
                        errorMessage = "服务发现失败 ($status)"
                    )
                }
                return
            }
            // Moved into scope because the follow-up work suspends, which a platform callback
            // cannot.
            scope.launch { completeServicesDiscovered(activeGatt, waiter) }
        }

        override fun onCharacteristicRead(
            activeGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            // Success needs both a GATT_SUCCESS status and a non-empty value; the value is handled
            // only on success.
            pendingRead?.complete(status == BluetoothGatt.GATT_SUCCESS && value.isNotEmpty())
            if (status == BluetoothGatt.GATT_SUCCESS) handleValue(characteristic.uuid, value)
            else _events.tryEmit("读取失败 ($status)")
        }

        @Deprecated("Deprecated in Android 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            activeGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Acts only below API 33; the guard keeps each read from being completed and handled
            // twice if both overloads run.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                pendingRead?.complete(status == BluetoothGatt.GATT_SUCCESS && characteristic.value?.isNotEmpty() == true)
            }
            if (
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                status == BluetoothGatt.GATT_SUCCESS
            ) {
                handleValue(characteristic.uuid, characteristic.value ?: ByteArray(0))
            }
        }

        override fun onCharacteristicChanged(
            activeGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleValue(characteristic.uuid, value)
        }

        @Deprecated("Deprecated in Android 13")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(activeGatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Same API guard as the older read callback, so each notification is decoded once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                handleValue(characteristic.uuid, characteristic.value ?: ByteArray(0))
            }
        }

        override fun onCharacteristicWrite(
            activeGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Fires for writes that have no waiter too; with pendingWrite null nothing happens.
            pendingWrite?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onDescriptorWrite(
            activeGatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            pendingDescriptorWrite?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onReadRemoteRssi(activeGatt: BluetoothGatt, rssi: Int, status: Int) {
            // Failed RSSI reads leave the last value in place.
            if (status == BluetoothGatt.GATT_SUCCESS) update { it.copy(rssi = rssi) }
        }
    }

    /**
     * Routes a value by characteristic UUID; other UUIDs are ignored. A ProtocolException from a
     * decoder sets errorMessage and posts an event instead of leaving the callback; other
     * exceptions are not caught.
     */
    private fun handleValue(uuid: UUID, value: ByteArray) {
        try {
            when (uuid) {
                BATTERY_LEVEL -> update { it.copy(batteryPercent = BatteryCodec.decode(value)) }
                POWER_MEASUREMENT -> update { it.copy(power = powerParser.decode(value)) }
                SENSOR_CHARACTERISTIC -> update { it.copy(sensor = SensorCodec.decode(value, System.currentTimeMillis())) }
                PRIVATE_CHARACTERISTIC -> handlePrivate(value)
            }
        } catch (error: ProtocolException) {
            update { it.copy(errorMessage = error.message) }
            _events.tryEmit("设备数据异常：${error.message}")
        }
    }

    private fun handlePrivate(value: ByteArray) {
        when (val response = PrivateProtocol.decode(value)) {
            is PrivateResponse.FirmwareVersion -> update { it.copy(firmwareVersion = response.versionCode) }
            is PrivateResponse.ModelValue -> update { it.copy(modelValue = response.value) }
            is PrivateResponse.SerialNumber -> update { it.copy(serialNumber = response.value) }
            is PrivateResponse.DeviceId -> update { it.copy(internalDeviceId = response.value) }
            is PrivateResponse.Dac -> update { it.copy(dac = response.value) }
            is PrivateResponse.AdcOffset -> update { it.copy(adcOffset = response.value) }
            is PrivateResponse.PowerScale -> update { it.copy(powerScale = response.percent) }
            is PrivateResponse.LogFrame -> {
                // The second byte carries the log subcommand; only 1, 2 and 3 are log data frames.
                val subcommand = response.bytes.getOrNull(1)?.toInt()?.and(0xFF)
                // Example: a frame whose second byte is 0x05 posts an event naming subcommand 0x05
                // and never reaches the parser. A one-byte frame gives a null subcommand, and the
                // notice falls back to fixed text.
                if (subcommand !in setOf(1, 2, 3)) {
                    val notice = subcommand?.let { String.format("0x%02X", it) } ?: "未知"
                    _events.tryEmit("设备未返回日志数据（子命令 $notice），当前固件可能不支持日志读取")
                    return
                }
                // Each data frame feeds the same parser. A complete transfer cancels the timer;
                // any other frame restarts the 10-second window.
                val state = logParser.consume(response.bytes, System.currentTimeMillis())
                update { it.copy(logs = state) }
                if (state.complete) {
                    logTransferTimeoutJob?.cancel()
                    logTransferTimeoutJob = null
                    _events.tryEmit("日志读取完成，共 ${state.records.size} 条")
                } else {
                    armLogTransferTimeout()
                }
            }
            is PrivateResponse.CalibrationSuccess -> {
                update { it.copy(calibrationSuccess = true) }
                _events.tryEmit("校准成功")
            }
            is PrivateResponse.CalibrationFailure -> {
                update { it.copy(calibrationSuccess = false) }
                _events.tryEmit("校准失败")
            }
            is PrivateResponse.AdcGain, is PrivateResponse.CalibrationCoefficient -> Unit
            is PrivateResponse.Unknown -> _events.tryEmit("未知设备响应 0x%02X".format(response.command))
        }
    }

    /**
     * Starts a transfer with a fresh parser and isReceiving set, then arms the timeout. Failure
     * paths in writeCommand cancel this timer and clear isReceiving, so calling this before
     * sending readLogs lets those paths undo it.
     */
    fun beginLogTransfer(supportsTemperature: Boolean = false) {
        logParser = DeviceLogParser(supportsTemperature)
        update { it.copy(logs = LogTransferState(isReceiving = true, supportsTemperature = supportsTemperature)) }
        _events.tryEmit("正在读取设备日志…")
        armLogTransferTimeout()
    }

    fun clearLogTransfer() {
        logParser = DeviceLogParser()
        update { it.copy(logs = LogTransferState()) }
    }

    /**
     * Each call replaces the previous timer, so the window runs from the latest frame: frames at 0
     * s and 4 s with nothing after time out at 14 s and clear isReceiving.
     */
    private fun armLogTransferTimeout() {
        logTransferTimeoutJob?.cancel()
        logTransferTimeoutJob = scope.launch {
            delay(10_000)
            if (!_snapshot.value.logs.complete) {
                update { it.copy(logs = it.logs.copy(isReceiving = false)) }
                _events.emit("设备日志读取超时，请确认设备固件支持日志功能")
            }
            logTransferTimeoutJob = null
        }
    }

    /**
     * The checks run in this order, so a missing adapter reports UNAVAILABLE even without
     * permissions, and a disabled adapter is reported only once permissions are granted.
     */
    private fun adapterStateNow(): AdapterState {
        val current = adapter ?: return AdapterState.UNAVAILABLE
        if (!hasPermissions()) return AdapterState.UNAUTHORIZED
        return if (current.isEnabled) AdapterState.READY else AdapterState.DISABLED
    }

    /**
     * Returns at once if the device is already in the current results. Otherwise it tries a 5 s
     * low-latency window, waits 3 s, tries 12 s in low power, then three rounds of a 500 ms pause
     * and a 3 s window, and a final 3 s window: roughly 33.5 s at worst, polling overhead aside.
     */
    private suspend fun rediscover(deviceId: String): Boolean {
        if (_scanResults.value.any { it.deviceId == deviceId }) return true
        if (rediscoverScanWindow(deviceId, 5_000)) return true
        delay(3_000)
        if (rediscoverScanWindow(deviceId, 12_000, lowPower = true)) return true
        repeat(3) {
            delay(500)
            if (rediscoverScanWindow(deviceId, 3_000)) return true
        }
        return rediscoverScanWindow(deviceId, 3_000)
    }

    private suspend fun rediscoverScanWindow(
        deviceId: String,
        timeoutMillis: Long,
        lowPower: Boolean = false
    ): Boolean {
        // If the adapter is not READY, startScan does nothing and this window only polls existing
        // results until it times out.
        startScan(timeoutMillis, lowPower)
        val startedAt = System.currentTimeMillis()
        // Polls every 100 ms and stops the scan as soon as the device appears.
        while (System.currentTimeMillis() - startedAt < timeoutMillis) {
            if (_scanResults.value.any { it.deviceId == deviceId }) {
                stopScan()
                return true
            }
            delay(100)
        }
        stopScan()
        return false
    }

    private fun hasPermissions(): Boolean {
        // API 31 and later need the scan and connect permissions; older versions need fine
        // location for BLE scanning.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Keeps only advertisers whose name BleAdvertisementRules treats as DFU or that list the power
     * service UUID; results without a scan record are skipped.
     */
    private fun accept(result: ScanResult) {
        val record = result.scanRecord ?: return
        val name = BleAdvertisementRules.displayName(result.device.name, record.deviceName)
        val dfu = BleAdvertisementRules.isDfu(name)
        val hasPower = record.serviceUuids?.contains(ParcelUuid(POWER_SERVICE)) == true
        if (!dfu && !hasPower) return
        val item = Advertisement(result.device.address, name, result.rssi, dfu)
        advertisements[item.deviceId] = item
        // Republishes the whole list on every accepted result, ordered by the RssiDescending
        // comparator.
        _scanResults.value = advertisements.values.sortedWith(RssiDescending())
    }

    /**
     * MutableStateFlow.update retries the function until its compare-and-set wins, so concurrent
     * callers do not overwrite each other's changes.
     */
    internal fun update(block: (DeviceSnapshot) -> DeviceSnapshot) = _snapshot.update(block)
}
