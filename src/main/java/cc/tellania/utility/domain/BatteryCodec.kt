/*
 * Reads the first byte as unsigned and returns it as a battery level, throwing ProtocolException
 * on an empty frame or a value above 100.
 */
package cc.tellania.utility.domain

object BatteryCodec {
    fun decode(bytes: ByteArray): Int {
        ByteCodec.requireLength(bytes, 1)
        val value = bytes[0].toInt() and 0xFF
        if (value !in 0..100) throw ProtocolException("Battery value out of range: $value")
        return value
    }
}
