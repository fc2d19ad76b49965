/*
 * One scan result: device id, display name, RSSI and DFU flag.
 */
package cc.tellania.utility.domain

data class Advertisement(
    val deviceId: String,
    val name: String,
    val rssi: Int,
    val isDfu: Boolean,
)
