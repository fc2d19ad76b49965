/*
 * Decides whether a firmware release targets the expected product name.
 */
package cc.tellania.utility.domain

object FirmwareRules {

    fun matchesProduct(firmwareProduct: Any?, expectedProduct: String?): Boolean {
        val expected = expectedProduct?.trim().orEmpty()
        // A blank or missing expected product matches any firmware.
        if (expected.isEmpty()) return true
        // Values are compared after trimming, and any other type, including null, never matches.
        return when (firmwareProduct) {
            is String -> firmwareProduct.trim() == expected
            is Iterable<*> -> firmwareProduct.any { it?.toString()?.trim() == expected }
            else -> false
        }
    }
}
