/*
 * Decides whether a permission prompt may be shown again, allowing one at most every 48 hours.
 */
package cc.tellania.utility.data

object PermissionPromptPolicy {
    const val REPROMPT_INTERVAL_MILLIS = 48L * 60L * 60L * 1000L

    fun canPrompt(lastPromptAtMillis: Long, nowMillis: Long): Boolean =
        lastPromptAtMillis <= 0L ||
            (nowMillis - lastPromptAtMillis) >= REPROMPT_INTERVAL_MILLIS
}
