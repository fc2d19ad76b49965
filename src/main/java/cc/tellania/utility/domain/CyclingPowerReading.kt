/*
 * Immutable snapshot of one power sample with cadence, pedal balance, crank count and event time.
 */
package cc.tellania.utility.domain

data class CyclingPowerReading(
    val powerWatts: Int,
    val cadenceRpm: Int,
    val leftBalancePercent: Double,
    val rightBalancePercent: Double,
    val crankRevolutions: Int,
    val eventTime: Int,
)
