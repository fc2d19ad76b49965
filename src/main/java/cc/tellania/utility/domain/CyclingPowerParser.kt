/*
 * Decodes cycling power frames into power, cadence and pedal balance. It keeps the previous crank
 * count and event time between calls, so cadence comes from the difference between consecutive
 * frames. One instance should receive one device's frames in arrival order, and the first frame
 * always reports cadence 0.
 */
package cc.tellania.utility.domain

import kotlin.math.roundToInt

class CyclingPowerParser {
    private var previousRevolutions: Int? = null
    private var previousEventTime: Int? = null
    private var lastValidCadence: Int? = null

    fun decode(bytes: ByteArray): CyclingPowerReading {
        ByteCodec.requireLength(bytes, 9)
        val power = ByteCodec.i16le(bytes, 2)
        // Balance is in half-percent steps: byte 101 gives 50.5 left and 49.5 right, and bytes
        // above 200 are rejected.
        val left = (bytes[4].toInt() and 0xFF) / 2.0
        if (left !in 0.0..100.0) throw ProtocolException("Balance value out of range: $left")
        val revolutions = ByteCodec.u16le(bytes, 5)
        val eventTime = ByteCodec.u16le(bytes, 7)
        val cadence = calculateCadence(revolutions, eventTime)
        // State is stored only after cadence is computed, and it is not stored when the frame is
        // rejected above.
        previousRevolutions = revolutions
        previousEventTime = eventTime
        return CyclingPowerReading(power, cadence, left, 100.0 - left, revolutions, eventTime)
    }

    private fun calculateCadence(revolutions: Int, eventTime: Int): Int {
        val oldRevolutions = previousRevolutions ?: return 0
        val oldEventTime = previousEventTime ?: return 0
        // A repeated frame yields cadence 0.
        if (revolutions == oldRevolutions && eventTime == oldEventTime) return 0
        // Counts and times wrap at 16 bits. For example, 2 revolutions over 1024 ticks is 1 s,
        // giving 120 rpm; a result outside 1..300 reuses the last valid cadence.
        return seconds(ByteCodec.unsigned16Delta(eventTime, oldEventTime)).let { sampleSeconds ->
            when {
                // 间隔过长时归零；其余异常时保留最后一次有效踏频。
                sampleSeconds > 5.0 -> 0
                // After the check above, this branch catches a gap of exactly 5 s (5120 ticks), or
                // a zero gap where only the revolutions changed.
                sampleSeconds <= 0.0 || sampleSeconds >= 5.0 -> lastValidCadence ?: 0
                else -> ((ByteCodec.unsigned16Delta(revolutions, oldRevolutions) / sampleSeconds) * 60.0)
                .roundToInt()
                .let { candidate -> if (candidate in 1..300 ) candidate.also { lastValidCadence = it } else lastValidCadence ?: 0 }
            }
        }
    }

    /** 事件时间以 1/1024 秒为单位。 */
    private fun seconds(eventTimeDelta: Int): Double = eventTimeDelta / 1_024.0
}
