/*
 * Each reply is one variant of a sealed hierarchy, so a when over PrivateResponse can be checked
 * exhaustively by the compiler.
 */
package cc.tellania.utility.domain

sealed interface PrivateResponse {
    data class DeviceId(val value: Int) : PrivateResponse
    data class ModelValue(val value: Int) : PrivateResponse
    data class SerialNumber(val value: String) : PrivateResponse
    data class FirmwareVersion(val versionCode: Int) : PrivateResponse
    data class AdcOffset(val value: Int) : PrivateResponse
    data class Dac(val value: Int) : PrivateResponse
    data class PowerScale(val percent: Int) : PrivateResponse
    data class CalibrationCoefficient(val value: Int) : PrivateResponse
    data class AdcGain(val multiplier: String) : PrivateResponse
    /**
     * Both calibration outcomes keep the raw values as a list of Ints instead of parsed fields.
     */
    data class CalibrationSuccess(val raw: List<Int>) : PrivateResponse
    data class CalibrationFailure(val raw: List<Int>) : PrivateResponse
    /**
     * Generated equals and hashCode compare ByteArray fields by identity, not content, here and in
     * Unknown.
     */
    data class LogFrame(val bytes: ByteArray) : PrivateResponse
    data class Unknown(val command: Int, val bytes: ByteArray) : PrivateResponse
}
