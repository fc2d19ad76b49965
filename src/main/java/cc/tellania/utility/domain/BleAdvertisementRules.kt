/*
 * Picks a device's display name and flags DFU-mode devices by matching the name against two fixed
 * names.
 */
package cc.tellania.utility.domain

object BleAdvertisementRules {
    private val dfuNames = setOf("TELLANIA-DFU", "Drag52Dfu")

    /**
     * The advertised name wins over the cached one, and blank names fall through, so cached "Bike"
     * with advertised "  " gives "Bike".
     */
    fun displayName(cachedName: String?, advertisedName: String?): String =
        advertisedName?.trim()?.takeIf { it.isNotEmpty() }
            ?: cachedName?.trim()?.takeIf { it.isNotEmpty() }
            ?: "Unknown Device"

    /**
     * Trimmed and case-insensitive, so " tellania-dfu " matches.
     */
    fun isDfu(name: String): Boolean = dfuNames.any { it.equals(name.trim(), ignoreCase = true) }
}
