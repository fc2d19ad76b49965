/*
 * Calibration counts as finished once a result arrives or the device disconnects.
 */
package cc.tellania.utility.ble

import cc.tellania.utility.domain.ConnectionState
import cc.tellania.utility.domain.DeviceSnapshot

fun DeviceSnapshot.isCalibrationDone(): Boolean = calibrationSuccess != null || connectionState == ConnectionState.DISCONNECTED
