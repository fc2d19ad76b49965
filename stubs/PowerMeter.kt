/*
 * Stand-in for the power meter, a Bluetooth LE device these machines lack. Under Robolectric it
 * advertises through the adapter's LE scanner and answers GATT through MeterGattShadow as the
 * meter's services do: battery, cycling power, sensor and the private command protocol, computed
 * from its own state and a simulated steady ride. In update mode it stands in for its Secure DFU
 * bootloader at DFU_ADDRESS: the Nordic DFU library's exchange (select, create, packet receipt,
 * checksum, execute) answered from the bytes it really receives; after the last data object it
 * reboots with the firmware version of the init packet (version and image size, little-endian
 * u32 each, as CatalogServer builds it). It is not the device's firmware nor the bootloader's.
 */
package standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import cc.tellania.utility.ble.NativeBleCentral
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.util.ReflectionHelpers

class PowerMeter private constructor(context: Context) {
    companion object {
        const val ADDRESS = "C4:7F:51:00:12:34"
        const val DFU_ADDRESS = "C4:7F:51:00:12:35"
        const val NAME = "TELLANIA P1"
        const val DFU_NAME = "TELLANIA-DFU"
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val DFU_SERVICE: UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb")
        private val DFU_CONTROL_POINT: UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50")
        private val DFU_PACKET: UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50")
        private const val MAX_COMMAND_OBJECT = 256
        private const val MAX_DATA_OBJECT = 4_096

        /** The meter that MeterGattShadow answers for; null before install. */
        var current: PowerMeter? = null
            private set

        /** Turns the adapter on and puts a fresh meter in range, advertising. */
        fun install(context: Context): PowerMeter = PowerMeter(context).also { current = it; it.advertise() }
    }

    private val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val handler = Handler(Looper.getMainLooper())

    // The meter's own state.
    val serial = byteArrayOf(0x0C, 0x7F, 0x51, 0x00, 0x12, 0x34)
    var firmwareVersion = 132
    var modelValue = 12
    var deviceId = 0x0A1B
    var dac = 128
    var adcOffset = -240
    var powerScale = 100
    var battery = 87
    var rssi = -58
    var sensorOffset = -240
    var asleep = false
        private set
    var inDfu = false
        private set

    /** A log record as the meter stores it: event code (6..9), temperature, slot and offsets. */
    data class LogEntry(val event: Int, val temperatureTenths: Int, val minuteSlot: Int, val calibrationZero: Int, val realtimeAverage: Int)

    val logs = mutableListOf(
        LogEntry(6, 231, 10, -240, -236),
        LogEntry(8, 233, 12, -240, -241),
        LogEntry(9, 248, 20, -240, -238),
        LogEntry(9, 255, 35, -240, -233),
        LogEntry(7, 240, 48, -240, -239),
    )
    /** The meter's clock in two-minute slots, as log records and the log header count time. */
    private var minuteSlot = 60

    private var link: MeterGattShadow? = null
    private val notifying = mutableSetOf<UUID>()
    private var rideSeconds = 0

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach(::addCharacteristic) }

    private val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
    val services = listOf(
        service(NativeBleCentral.BATTERY_SERVICE, characteristic(NativeBleCentral.BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ or notify)),
        service(NativeBleCentral.POWER_SERVICE, characteristic(NativeBleCentral.POWER_MEASUREMENT, notify)),
        service(NativeBleCentral.SENSOR_SERVICE, characteristic(NativeBleCentral.SENSOR_CHARACTERISTIC, notify)),
        service(NativeBleCentral.PRIVATE_SERVICE, characteristic(NativeBleCentral.PRIVATE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE or notify)),
    )
    /** The bootloader's Secure DFU service, the only one it has. */
    val dfuServices = listOf(
        service(DFU_SERVICE, characteristic(DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE or notify),
            characteristic(DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)),
    )

    /** What the bootloader holds of an update: the init packet, then the image's data objects. */
    private var initPacket = byteArrayOf()
    private var image = byteArrayOf()
    private var executedBytes = 0
    private var selectedObject = 1
    private var packetsPerReceipt = 0
    private var packetsSinceReceipt = 0

    internal fun linked(gatt: MeterGattShadow) = link === gatt

    /** What the scanner sees: the meter, its bootloader in DFU mode, or nothing while asleep. */
    private fun advertise() {
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        val results = ReflectionHelpers.getField<MutableSet<ScanResult>>(scanner, "scanResults")
        results.clear()
        if (asleep) return
        val name = (if (inDfu) DFU_NAME else NAME).toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name +
            if (inDfu) byteArrayOf() else byteArrayOf(3, 0x03, 0x18, 0x18)
        val device = adapter.getRemoteDevice(if (inDfu) DFU_ADDRESS else ADDRESS)
        results.add(ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()))
    }

    /** A central opened a link: the awake meter answers at its own address, its bootloader at DFU_ADDRESS. */
    internal fun open(gatt: MeterGattShadow) {
        if (gatt.address != (if (inDfu) DFU_ADDRESS else ADDRESS) || asleep) {
            handler.postDelayed({ gatt.changeState(133, connected = false) }, 2_000)
            return
        }
        link = gatt
        notifying.clear()
        handler.post { gatt.changeState(BluetoothGatt.GATT_SUCCESS, connected = true) }
        if (!inDfu) handler.postDelayed(::ride, 1_000)
    }

    internal fun closed(gatt: MeterGattShadow) {
        if (link === gatt) link = null
    }

    internal fun descriptorWritten(descriptor: BluetoothGattDescriptor, value: ByteArray) {
        val uuid = descriptor.characteristic.uuid
        if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying += uuid else notifying -= uuid
    }

    internal fun read(uuid: UUID): ByteArray? = if (uuid == NativeBleCentral.BATTERY_LEVEL) byteArrayOf(battery.toByte()) else null

    private fun send(uuid: UUID, value: ByteArray) {
        val gatt = link ?: return
        if (uuid in notifying) gatt.notify(uuid, value)
    }

    private fun u16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

    private fun u32(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()

    private fun crc32(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.toInt()

    /** Answers a write to one of its characteristics. */
    internal fun write(uuid: UUID, value: ByteArray) = when (uuid) {
        DFU_CONTROL_POINT -> dfuControl(value)
        DFU_PACKET -> dfuPacket(value)
        else -> command(value)
    }

    /** The offset and CRC32 of what the selected object has received, as select and checksum report them. */
    private fun received(): ByteArray {
        val bytes = if (selectedObject == 1) initPacket else image
        return u32(bytes.size) + u32(crc32(bytes))
    }

    /** The bootloader's control point: each request answered 0x60, op code, status 0x01 (success). */
    private fun dfuControl(value: ByteArray) {
        val op = value.firstOrNull()?.toInt()?.and(0xFF) ?: return
        val reply = { bytes: ByteArray -> send(DFU_CONTROL_POINT, byteArrayOf(0x60, op.toByte(), 0x01) + bytes) }
        when (op) {
            0x06 -> {
                selectedObject = value[1].toInt()
                reply(u32(if (selectedObject == 1) MAX_COMMAND_OBJECT else MAX_DATA_OBJECT) + received())
            }
            0x01 -> {
                selectedObject = value[1].toInt()
                // A new object drops whatever was received and not executed of its kind.
                if (selectedObject == 1) initPacket = byteArrayOf() else image = image.copyOf(executedBytes)
                reply(byteArrayOf())
            }
            0x02 -> { packetsPerReceipt = ByteBuffer.wrap(value, 1, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF; packetsSinceReceipt = 0; reply(byteArrayOf()) }
            0x03 -> reply(received())
            0x04 -> {
                reply(byteArrayOf())
                if (selectedObject == 2) {
                    executedBytes = image.size
                    val init = ByteBuffer.wrap(initPacket).order(ByteOrder.LITTLE_ENDIAN)
                    if (initPacket.size >= 8 && init.getInt(4) == executedBytes) reboot(init.getInt(0))
                }
            }
        }
    }

    private fun dfuPacket(value: ByteArray) {
        if (selectedObject == 1) {
            initPacket += value
            return
        }
        image += value
        if (packetsPerReceipt > 0 && ++packetsSinceReceipt % packetsPerReceipt == 0) {
            send(DFU_CONTROL_POINT, byteArrayOf(0x60, 0x03, 0x01) + received())
        }
    }

    /** The whole image is in: the bootloader resets into the new firmware, which advertises as the meter. */
    private fun reboot(version: Int) {
        firmwareVersion = version
        inDfu = false
        initPacket = byteArrayOf()
        image = byteArrayOf()
        executedBytes = 0
        dropLink()
    }

    /** Answers one command written to the private characteristic. */
    internal fun command(value: ByteArray) {
        val reply = { bytes: ByteArray -> send(NativeBleCentral.PRIVATE_CHARACTERISTIC, bytes) }
        when (value.firstOrNull()?.toInt()?.and(0xFF)) {
            0x3C -> reply(byteArrayOf(0x3C) + u16(firmwareVersion))
            0x7D -> reply(byteArrayOf(0x7D, modelValue.toByte()))
            0x7C -> reply(byteArrayOf(0x7C) + serial)
            0x30 -> reply(byteArrayOf(0x30) + u16(deviceId))
            0x34 -> reply(byteArrayOf(0x34, dac.toByte()))
            0x35 -> reply(byteArrayOf(0x35) + u16(adcOffset))
            0x3B -> reply(byteArrayOf(0x3B, powerScale.toByte()))
            0x46 -> if (value.size >= 2) powerScale = value[1].toInt() and 0xFF
            0x05 -> handler.postDelayed({
                // The zero is taken from the unloaded strain gauge: the offset moves to it.
                val before = sensorOffset
                sensorOffset = 2
                adcOffset = sensorOffset
                logs += LogEntry(8, temperatureTenths(), minuteSlot, sensorOffset, before)
                sendSensor()
                reply(byteArrayOf(0x38, 0x00) + u16(sensorOffset) + byteArrayOf(0, 0))
            }, 1_500)
            0x14 -> sendLogs(reply)
            0x15 -> logs.clear()
            0x0A -> { asleep = true; dropLink() }
            0x01 -> { inDfu = true; dropLink() }
        }
    }

    private fun sendLogs(reply: (ByteArray) -> Unit) {
        reply(byteArrayOf(0x14, 0x01, 4, 0) + u16(logs.size) + u16(minuteSlot))
        logs.chunked(3).forEach { chunk ->
            val payload = chunk.fold(byteArrayOf()) { bytes, entry ->
                bytes + u16((entry.event shl 12) or (entry.temperatureTenths + 2_048)) + u16(entry.minuteSlot) +
                    u16(entry.calibrationZero) + u16(entry.realtimeAverage)
            }
            reply(byteArrayOf(0x14, 0x02, payload.size.toByte(), 0) + payload)
        }
        reply(byteArrayOf(0x14, 0x03, 0, 0))
    }

    /** The meter ends the link itself, as a peer that powers down or reboots does. */
    private fun dropLink() {
        val gatt = link
        link = null
        handler.postDelayed({ gatt?.changeState(19, connected = false); advertise() }, 200)
    }

    private fun temperatureTenths() = 245 + rideSeconds % 7

    /** Offset, temperature and current, as the sensor characteristic notifies them. */
    private fun sendSensor() =
        send(NativeBleCentral.SENSOR_CHARACTERISTIC, u16(sensorOffset) + byteArrayOf(0, 0, 0, 0) + u16(temperatureTenths()) + byteArrayOf(0, 0) + u16(-6))

    /** One second of a steady ride at 90 rpm: power, balance, crank data and sensor frames. */
    private fun ride() {
        if (link == null) return
        rideSeconds++
        val revolutions = rideSeconds * 3 / 2
        val eventTime = (revolutions * 2_048 / 3) and 0xFFFF
        val power = (205 + rideSeconds % 5 * 3) * powerScale / 100
        send(NativeBleCentral.POWER_MEASUREMENT, u16(0) + u16(power) + byteArrayOf(102) + u16(revolutions and 0xFFFF) + u16(eventTime))
        sendSensor()
        if (rideSeconds % 30 == 0) send(NativeBleCentral.BATTERY_LEVEL, byteArrayOf(battery.toByte()))
        handler.postDelayed(::ride, 1_000)
    }
}
