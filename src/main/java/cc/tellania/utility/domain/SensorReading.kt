/*
 * Holds one decoded frame's values and when it was observed; current is null for short frames.
 */
package cc.tellania.utility.domain

data class SensorReading(
    val offset: Int,
    val temperatureCelsius: Double,
    val currentMilliamps: Double?,
    val unknownBytes: ByteArray,
    val observedAtMillis: Long
)
