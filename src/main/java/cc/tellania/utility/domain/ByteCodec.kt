/*
 * Little-endian 16-bit readers and a length check shared by the frame decoders; each reader throws
 * ProtocolException when the frame ends before offset + 2.
 */
package cc.tellania.utility.domain

object ByteCodec {
    fun u16le(bytes: ByteArray, offset: Int = 0): Int {
        requireLength(bytes, offset + 2)
        return (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
    }

    /**
     * Bytes FF FF read as 65535 unsigned, then as -1 here.
     */
    fun i16le(bytes: ByteArray, offset: Int = 0): Int = u16le(bytes, offset).toShort().toInt()

    /**
     * Wrap-around difference: current 3 and previous 65534 give 5.
     */
    fun unsigned16Delta(current: Int, previous: Int): Int = (current - previous) and 0xffff

    fun requireLength(bytes: ByteArray, minimum: Int) {
        if (bytes.size < minimum) throw ProtocolException("Frame is too short: ${bytes.size}, expected at least $minimum")
    }
}
