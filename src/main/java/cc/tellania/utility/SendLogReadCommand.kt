/*
 * Prepares a log transfer, with or without temperature support, and then writes the read-logs
 * command.
 */
package cc.tellania.utility

import cc.tellania.utility.domain.PrivateProtocol

suspend fun sendLogReadCommand(
    app: TellaniaApplication,
    supportsTemperature: Boolean,
) {
    app.ble.beginLogTransfer(supportsTemperature)
    app.ble.writeCommand(PrivateProtocol.readLogs)
}
