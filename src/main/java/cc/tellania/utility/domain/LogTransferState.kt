/*
 * Snapshot of a log transfer's progress, received records and flags; the defaults describe an
 * idle, empty transfer.
 */
package cc.tellania.utility.domain

data class LogTransferState(
    val totalCount: Int = 0,
    val currentMinute: Int = 0,
    val records: List<DeviceLogRecord> = emptyList(),
    val isReceiving: Boolean = false,
    val complete: Boolean = false,
    val supportsTemperature: Boolean = false
)
