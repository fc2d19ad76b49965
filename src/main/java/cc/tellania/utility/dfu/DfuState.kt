/*
 * An immutable snapshot of a firmware update's phase, progress, speed, parts and outcome, emitted
 * by DfuManager.
 */
package cc.tellania.utility.dfu

data class DfuState(
    val phase: String = "",
    val progress: Int = 0,
    val speedBytesPerSecond: Int = 0,
    val currentPart: Int = 0,
    val totalParts: Int = 0,
    val running: Boolean = false,
    val complete: Boolean = false,
    val error: String? = null
)
