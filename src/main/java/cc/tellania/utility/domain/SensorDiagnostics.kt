/*
 * Pure threshold checks on current and ADC offset values.
 */
package cc.tellania.utility.domain

/**
 * Checked in order: -3.0 gives ABNORMAL, 0.5 gives CHARGING, and -2.0 through 0.0 inclusive gives
 * NORMAL.
 */
fun currentStatus(currentMilliamps: Double): CurrentStatus = when {
    currentMilliamps < -2.0 -> CurrentStatus.ABNORMAL
    currentMilliamps > 0.0 -> CurrentStatus.CHARGING
    else -> CurrentStatus.NORMAL
}

fun isAdcOffsetQualified(adcOffset: Int): Boolean = adcOffset in -1000..1000
