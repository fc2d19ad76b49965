/*
 * Holds a device's local id string together with its advertised name.
 */
package cc.tellania.utility.domain

data class SavedDevice(
    val localDeviceId: String,
    val advertisedName: String
)
