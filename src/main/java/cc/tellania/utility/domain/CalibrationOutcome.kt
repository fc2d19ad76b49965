/*
 * Calibration result, with the offset before and after, either possibly null.
 */
package cc.tellania.utility.domain

data class CalibrationOutcome(
    val success: Boolean,
    val beforeOffset: Int?,
    val afterOffset: Int?,
)
