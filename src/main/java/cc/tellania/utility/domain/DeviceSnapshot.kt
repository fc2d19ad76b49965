/*
 * Immutable picture of one device at a moment: connection, battery, firmware, identity,
 * calibration values, latest readings, log transfer and error text.
 */
package cc.tellania.utility.domain

/**
 * Every field has a default, so DeviceSnapshot() describes a disconnected device with nothing else
 * known.
 */
data class DeviceSnapshot(
    val deviceId: String? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val batteryPercent: Int? = null,
    val firmwareVersion: Int? = null,
    val modelValue: Int? = null,
    val model: DeviceModel? = null,
    val serialNumber: String? = null,
    val internalDeviceId: Int? = null,
    val dac: Int? = null,
    val adcOffset: Int? = null,
    val powerScale: Int? = null,
    val power: CyclingPowerReading? = null,
    val sensor: SensorReading? = null,
    val rssi: Int? = null,
    val logs: LogTransferState = LogTransferState(),
    val calibrationSuccess: Boolean? = null,
    val errorMessage: String? = null,
)
