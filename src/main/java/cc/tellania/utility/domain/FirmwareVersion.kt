package cc.tellania.utility.domain

object FirmwareVersion {
    /**
     * Other types, negative or oversized Longs and non-digit strings give null; 1234 gives
     * "12.3.4".
     */
    fun format(value: Any?): String? {
        val encoded = when (value) {
            is Int -> value
            is Long -> value.takeIf { it in 0L..Int.MAX_VALUE }?.toInt()
            is String -> value.takeIf { it.matches(Regex("\\d+")) }?.toIntOrNull()
            else -> null
        } ?: return null
        // Decimal digits of the encoded value: hundreds, tens and units form the version parts
        return "${encoded / 100}.${(encoded % 100) / 10}.${encoded % 10}"
    }
}
