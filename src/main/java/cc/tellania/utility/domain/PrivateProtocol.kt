/*
 * Builds one-byte request frames for the device's private command set and decodes reply frames
 * into PrivateResponse values. decode picks a reply type from the frame's first byte, which for
 * each read constant here is the same byte that request carries; for example, readModel is 0x7D
 * and a 0x7D reply becomes ModelValue. Payload bytes are read only after a length check, and any
 * leading byte not listed becomes Unknown with a copy of the frame instead of an error.
 */
package cc.tellania.utility.domain

object PrivateProtocol {
    val readFirmwareVersion = byteArrayOf(0x3C)
    val readModel = byteArrayOf(0x7D)
    val readSerialNumber = byteArrayOf(0x7C)
    val readDeviceId = byteArrayOf(0x30)
    val readDac = byteArrayOf(0x34)
    val readAdcOffset = byteArrayOf(0x35)
    val readPowerScale = byteArrayOf(0x3B)
    val calibrate = byteArrayOf(0x05)
    val deepSleep = byteArrayOf(0x0A)
    val enterDfu = byteArrayOf(0x01)
    val readLogs = byteArrayOf(0x14)
    val clearLogs = byteArrayOf(0x15)

    /**
     * Returns 0x46 followed by the scale byte; the 80 to 120 bound fits in one byte, so 100 is
     * sent as 0x46, 0x64.
     */
    fun setPowerScale(value: Int): ByteArray {
        if (value !in 80..120) {
            throw ProtocolException("Power scale must be between 80 and 120")
        }
        return byteArrayOf(0x46, value.toByte())
    }

    fun decode(bytes: ByteArray): PrivateResponse {
        // This check covers the bytes[0] read below; cases that read further bytes repeat it with
        // their own minimum.
        ByteCodec.requireLength(bytes, 1)
        return when (val command = bytes[0].toInt() and 0xFF) {
            // The whole frame is kept, with its leading byte, as a copy, so later changes to the
            // caller's array do not reach it.
            0x14 -> PrivateResponse.LogFrame(bytes.copyOf())
            0x30 -> PrivateResponse.DeviceId(ByteCodec.u16le(bytes, 1))
            0x34 -> {
                ByteCodec.requireLength(bytes, 2)
                PrivateResponse.Dac(bytes[1].toInt() and 0xFF)
            }
            0x35 -> PrivateResponse.AdcOffset(ByteCodec.i16le(bytes, 1))
            0x38 -> {
                ByteCodec.requireLength(bytes, 6)
                val value = bytes.copyOfRange(1, 6).map { it.toInt() and 0xFF }
                // Five payload bytes starting 0x12, 0x34 decode as failure, for example 12 34 00
                // 00 00; any other start decodes as success.
                if (value[0] == 0x12 && value[1] == 0x34) {
                    PrivateResponse.CalibrationFailure(value)
                } else {
                    PrivateResponse.CalibrationSuccess(value)
                }
            }
            0x31 -> PrivateResponse.CalibrationCoefficient(ByteCodec.u16le(bytes, 1))
            0x3B -> {
                ByteCodec.requireLength(bytes, 2)
                PrivateResponse.PowerScale(bytes[1].toInt() and 0xFF)
            }
            0x3C -> PrivateResponse.FirmwareVersion(ByteCodec.u16le(bytes, 1))
            0x7D -> {
                ByteCodec.requireLength(bytes, 2)
                PrivateResponse.ModelValue(bytes[1].toInt() and 0xFF)
            }
            0x7C -> {
                ByteCodec.requireLength(bytes, 7)
                // The six bytes after the leading byte become uppercase hex pairs joined by
                // colons, for example 0A:1B:2C:3D:4E:5F.
                val serial = bytes.copyOfRange(1, 7).joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
                PrivateResponse.SerialNumber(serial)
            }
            0x74 -> {
                ByteCodec.requireLength(bytes, 2)
                val labels = listOf("1×", "1/2×", "1/3×", "1/4×", "1/5×", "1/6×", "2×", "4×")
                val gainIndex = bytes[1].toInt() and 0xFF
                // Indices 0 to 7 pick labels in list order, so 6 gives "2×"; 8 or above gives
                // "unknown".
                val gain = if (gainIndex in labels.indices) labels[gainIndex] else "unknown"
                PrivateResponse.AdcGain(gain)
            }
            else -> PrivateResponse.Unknown(command, bytes.copyOf())
        }
    }
}
