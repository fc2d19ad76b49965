/*
 * One decoded log entry; the temperature is set only when the parser was built with
 * supportsTemperature.
 */
package cc.tellania.utility.domain

data class DeviceLogRecord(
    val flag: Int,
    val event: LogEvent,
    val minuteSlot: Int,
    val calibrationZero: Int,
    val realtimeAverage: Int,
    val estimatedTimestampMillis: Long,
    val temperatureCelsius: Double? = null,
)
