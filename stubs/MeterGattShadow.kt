/*
 * Stand-in plumbing for the power meter: a Robolectric shadow of BluetoothGatt (registered in
 * robolectric.properties) that carries each GATT call to PowerMeter and posts its answers to the
 * app's BluetoothGattCallback on the main looper, as the Bluetooth stack does.
 */
package standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothGatt::class)
class MeterGattShadow : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var gatt: BluetoothGatt
    private val handler = Handler(Looper.getMainLooper())
    private var closed = false
    private val meter get() = PowerMeter.current

    val address: String get() = gatt.device.address

    private fun post(block: (BluetoothGattCallback) -> Unit) {
        handler.post { if (!closed) gattCallback?.let(block) }
    }

    override fun setGattCallback(bluetoothGattCallback: BluetoothGattCallback) {
        super.setGattCallback(bluetoothGattCallback)
        meter?.let { meter -> (if (address == PowerMeter.DFU_ADDRESS) meter.dfuServices else meter.services).forEach(::addDiscoverableService); meter.open(this) }
    }

    internal fun changeState(status: Int, connected: Boolean) = post {
        it.onConnectionStateChange(gatt, status, if (connected) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED)
    }

    internal fun notify(uuid: UUID, value: ByteArray) {
        val characteristic = gatt.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: return
        // As the stack does, the characteristic holds the value too, for callers that read it there.
        post { @Suppress("DEPRECATION") characteristic.setValue(value); it.onCharacteristicChanged(gatt, characteristic, value) }
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        post { it.onMtuChanged(gatt, minOf(mtu, 247), BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun discoverServices(): Boolean {
        handler.post { if (!closed) super.discoverServices() }
        return true
    }

    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean): Boolean = meter?.linked(this) == true

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        val meter = meter?.takeIf { it.linked(this) } ?: return BluetoothGatt.GATT_FAILURE
        meter.descriptorWritten(descriptor, value)
        post { it.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS) }
        return BluetoothGatt.GATT_SUCCESS
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        // When the meter is not linked this returns GATT_FAILURE, unlike Android, whose
        // writeCharacteristic reports BluetoothStatusCodes values such as
        // ERROR_DEVICE_NOT_CONNECTED; the success value 0 is the same in both.
        val meter = meter?.takeIf { it.linked(this) } ?: return BluetoothGatt.GATT_FAILURE
        post { it.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS) }
        // The stack sends a copy: a caller may fill the same array with its next packet.
        val sent = value.copyOf()
        handler.post { meter.write(characteristic.uuid, sent) }
        return BluetoothGatt.GATT_SUCCESS
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val value = meter?.takeIf { it.linked(this) }?.read(characteristic.uuid) ?: return false
        post { it.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun readRemoteRssi(): Boolean {
        val rssi = meter?.takeIf { it.linked(this) }?.rssi ?: return false
        post { it.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun disconnect() {
        meter?.closed(this)
        post { it.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
    }

    @Implementation
    override fun close() {
        closed = true
        meter?.closed(this)
    }
}
