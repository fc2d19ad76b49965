package cc.tellania.utility.domain

object SensorCodec {
    // Little-endian frame: offset at 0, unknown bytes 2..5, temperature in 0.1 °C at 6,
    // optional current in 0.25 mA at 10 when the frame has at least 12 bytes.
    fun decode(bytes: ByteArray, observedAtMillis: Long): SensorReading {
        // Temperature occupies bytes 6..7, so shorter frames cannot be decoded.
        ByteCodec.requireLength(bytes, 8)
        // For example, raw temperature 235 gives 23.5 °C and raw current -12 gives -3.0 mA.
        return SensorReading(
            offset = ByteCodec.i16le(bytes),
            temperatureCelsius = ByteCodec.i16le(bytes, 6) / 10.0,
            currentMilliamps = if (bytes.size >= 12) ByteCodec.i16le(bytes, 10) / 4.0 else null,
            unknownBytes = bytes.copyOfRange(2, 6),
            observedAtMillis = observedAtMillis
        )
    }
}
