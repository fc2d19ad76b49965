/*
 * Maps downloaded firmware bytes onto the 0 to 35 stage of workflow progress.
 */
package cc.tellania.utility.domain

object FirmwareDownloadRules {

    private const val DOWNLOAD_STAGE_MAX = 35

    fun workflowProgress(downloadedBytes: Long, declaredSize: Long): Int {
        if (downloadedBytes <= 0L) return 0
        if (declaredSize <= 0L) return 1
        val clamped = downloadedBytes.coerceAtMost(declaredSize)
        // For example, 512 of 1024 bytes gives 17 after integer division, and a started download
        // never shows 0.
        return ((clamped * DOWNLOAD_STAGE_MAX) / declaredSize).toInt().coerceIn(1, DOWNLOAD_STAGE_MAX)
    }
}
