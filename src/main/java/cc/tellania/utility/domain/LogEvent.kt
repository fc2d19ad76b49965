/*
 * Enumerates five log event kinds, one of them UNKNOWN, as constants.
 */
package cc.tellania.utility.domain

enum class LogEvent { POWER_ON, SLEEP, CALIBRATION, RUNNING, UNKNOWN }
