/*
 * Turns device log frames, each starting with byte 0x14, into a growing LogTransferState, one
 * frame per consume call. A header frame (kind 0x01) starts a fresh state and stamps the base time
 * with the caller's clock. Record frames (0x02) append 8-byte records whose timestamps count back
 * from that base. An end frame (0x03) marks completion, and other kinds return the state
 * unchanged. The header must arrive before the records, because their timestamps depend on the
 * base time and current minute it sets.
 */
package cc.tellania.utility.domain

class DeviceLogParser(
    private val supportsTemperature: Boolean = false,
) {
    /**
     * Set only by a header frame and zero until then, so records that arrive before any header get
     * timestamps computed from zero.
     */
    private var baseTimeMillis: Long = 0
    private var state = LogTransferState(supportsTemperature = supportsTemperature)

    fun consume(frame: ByteArray, nowMillis: Long): LogTransferState {
        ByteCodec.requireLength(frame, 4)
        if ((frame[0].toInt() and 0xff) != 0x14) throw ProtocolException("Not a device log frame")

        val commandKind = frame[1].toInt() and 0xff
        val payloadLength = frame[2].toInt() and 0xff
        // Bytes 0..3 are the frame header and the payload starts at index 4; any trailing bytes
        // beyond the payload are ignored.
        if (frame.size < payloadLength + 4) throw ProtocolException("Truncated log frame")

        when (commandKind) {
            0x01 -> {
                if (payloadLength != 4) throw ProtocolException("Invalid log header length: $payloadLength")
                baseTimeMillis = nowMillis
                // The header payload holds the total count at offset 4 and a current slot at
                // offset 6, doubled into minutes; for example, slot 30 becomes minute 60.
                state = LogTransferState(
                    totalCount = ByteCodec.u16le(frame, 4),
                    currentMinute = ByteCodec.u16le(frame, 6) * 2,
                    isReceiving = true,
                    supportsTemperature = supportsTemperature,
                )
            }
            0x02 -> {
                // Each record is four 16-bit little-endian values: flag, minute slot, calibration
                // zero and realtime average.
                if (payloadLength % 8 != 0) throw ProtocolException("Log record length must be divisible by 8")
                val newRecords = buildList {
                    var offset = 4
                    while (offset < payloadLength + 4) {
                        val flag = ByteCodec.u16le(frame, offset)
                        val minuteSlot = ByteCodec.u16le(frame, offset + 2)
                        // For example, with currentMinute 60 and minuteSlot 25 the timestamp is
                        // base minus (60-50)*60000, that is 600000 ms earlier. A flag whose low 12
                        // bits are 0x8FC (2300) gives (2300-2048)/10 = 25.2 °C.
                        add(
                            DeviceLogRecord(
                                flag = flag,
                                event = if (supportsTemperature) eventForTemperatureHeader(flag) else eventForLegacyFlag(flag),
                                minuteSlot = minuteSlot,
                                calibrationZero = ByteCodec.i16le(frame, offset + 4),
                                realtimeAverage = ByteCodec.i16le(frame, offset + 6),
                                estimatedTimestampMillis = baseTimeMillis - ((state.currentMinute - minuteSlot * 2) * 60_000L),
                                temperatureCelsius = if (supportsTemperature) ((flag and 0xfff) - 2_048) / 10.0 else null,
                            ),
                        )
                        offset += 8
                    }
                }
                // Records accumulate across frames until the next header replaces the state.
                state = state.copy(records = state.records + newRecords)
            }
            0x03 -> {
                if (payloadLength != 0) throw ProtocolException("Invalid log end frame")
                state = state.copy(isReceiving = false, complete = true)
            }
        }
        return state
    }

    /**
     * The legacy format uses the whole flag as an exact event code.
     */
    private fun eventForLegacyFlag(flag: Int): LogEvent = when (flag) {
        0x1234 -> LogEvent.POWER_ON
        0x1235 -> LogEvent.SLEEP
        0x1236 -> LogEvent.CALIBRATION
        0x1237 -> LogEvent.RUNNING
        else -> LogEvent.UNKNOWN
    }

    /**
     * The temperature format keeps the event in the top 4 bits and the temperature in the low 12;
     * for example, 0x98FC maps to RUNNING.
     */
    private fun eventForTemperatureHeader(flag: Int): LogEvent = when (flag ushr 12) {
        6 -> LogEvent.POWER_ON
        7 -> LogEvent.SLEEP
        8 -> LogEvent.CALIBRATION
        9 -> LogEvent.RUNNING
        else -> LogEvent.UNKNOWN
    }
}
