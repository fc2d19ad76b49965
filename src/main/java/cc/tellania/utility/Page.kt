package cc.tellania.utility

/**
 * Private, so only code in this file can use these values.
 */
private enum class Page {
    HOME,
    SCAN,
    DETAIL,
    HARDWARE,
    SETTINGS,
    LOGS,
    FIRMWARE,
    HELP,
}
