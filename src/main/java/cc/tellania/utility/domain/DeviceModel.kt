/*
 * Describes one device model: a numeric value plus optional names and image references.
 */
package cc.tellania.utility.domain

data class DeviceModel(
    val value: Int,
    val name: String?,
    val nickname: String?,
    val product: String?,
    val imageFileName: String?,
    val imageUrl: String?,
)
