/*
 * Decides whether a written command should wait for its write callback.
 */
package cc.tellania.utility.domain

object BleCommandRules {
    /** 进入 DFU 的指令不等待写入回调。 */
    fun awaitsWriteCallback(command: ByteArray): Boolean = !command.contentEquals(PrivateProtocol.enterDfu)
}
