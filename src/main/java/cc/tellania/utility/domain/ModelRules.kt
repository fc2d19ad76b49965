package cc.tellania.utility.domain

object ModelRules {
    fun normalize(deviceName: String, rawModelValue: Int): Int {
        // A device name carrying a number above 10000 with a low raw model value is treated as model 11
        val nameNumber = Regex("\\d+").find(deviceName)?.value?.toIntOrNull()
        // Only the first digit run counts; a run too large for Int parses to null.
        return if (nameNumber != null && nameNumber > 10_000 && rawModelValue < 10) 11 else rawModelValue
    }
}
