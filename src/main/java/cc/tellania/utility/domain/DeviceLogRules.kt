/*
 * Decides whether log frames carry temperature: only S1-2026 devices on firmware 13 or newer.
 */
package cc.tellania.utility.domain

object DeviceLogRules {
    private const val TEMPERATURE_MIN_FIRMWARE = 13
    private val S1_2026_MODEL_VALUES = 11..18

    fun supportsTemperature(
        modelValue: Int?,
        advertisedName: String,
        firmwareVersion: Int?,
        product: String? = null,
    ): Boolean {
        // A missing model or firmware means no temperature.
        val safeModel = modelValue ?: return false
        val safeFirmware = firmwareVersion ?: return false
        val model = ModelRules.normalize(advertisedName, safeModel)
        // A non-blank product string takes precedence; otherwise the normalized model must fall in
        // 11..18.
        val isS1_2026 = if (product?.trim()?.isNotEmpty() == true) {
            product.trim().equals("S1-2026", ignoreCase = true)
        } else {
            model in S1_2026_MODEL_VALUES
        }
        return isS1_2026 && safeFirmware >= TEMPERATURE_MIN_FIRMWARE
    }
}
