/*
 * One firmware build; product may be one name or a list of names.
 */
package cc.tellania.utility.domain

data class FirmwareRelease(
    val versionCode: Int,
    val displayVersion: String,
    val product: Any?,
    val changelog: String?,
    val releasedAt: String?,
    val downloadUrl: String,
)
