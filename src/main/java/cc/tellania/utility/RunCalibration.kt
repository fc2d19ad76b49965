/*
 * Runs a calibration through the app's BLE layer and passes its outcome to onResult.
 */
package cc.tellania.utility

import cc.tellania.utility.domain.CalibrationOutcome

suspend fun runCalibration(
    onResult: (CalibrationOutcome) -> Unit,
    app: TellaniaApplication,
) {
    onResult(app.ble.calibrate())
}
