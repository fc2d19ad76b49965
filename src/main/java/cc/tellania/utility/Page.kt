package cc.tellania.utility

/** The app's screens, one per page of TellaniaApp. */
enum class Page {
    HOME,
    SCAN,
    DETAIL,
    HARDWARE,
    SETTINGS,
    LOGS,
    FIRMWARE,
    HELP,
}
