/*
 * Renders device log records as CSV text, one row per record numbered from 1, with labels and time
 * formatting supplied by the caller. A temperature column is added only when at least one record
 * has a temperature, and every cell, headers included, goes through the same quoting rule.
 */
package cc.tellania.utility.domain

import java.util.Locale

object CsvExporter {
    fun render(
        records: List<DeviceLogRecord>,
        eventLabel: (LogEvent) -> String,
        formatTime: (Long) -> String,
        headers: List<String> = listOf("序号", "时间", "标志", "标志含义", "校准零点", "实时偏移"),
        temperatureHeader: String = "温度 (°C)",
    ): String = buildString {
        val includeTemperature = records.any { it.temperatureCelsius != null }
        val finalHeaders = if (includeTemperature) headers + temperatureHeader else headers
        // A leading U+FEFF byte order mark marks the text as Unicode for readers that look for
        // one.
        append('\uFEFF')
        append(finalHeaders.joinToString(",") { it.escape() }).appendLine()
        records.forEachIndexed { index, record ->
            val row = buildList {
                add((index + 1).toString())
                add(formatTime(record.estimatedTimestampMillis))
                // The flag is written as four hex digits, so 26 becomes 0x001A.
                add(String.format("0x%04X", record.flag))
                add(eventLabel(record.event))
                add(record.calibrationZero.toString())
                add(record.realtimeAverage.toString())
                // A record without a temperature gets an empty cell; Locale.US keeps a decimal
                // point, so 36.66 prints as 36.7.
                if (includeTemperature) add(record.temperatureCelsius?.let { String.format(Locale.US, "%.1f", it) }.orEmpty())
            }
            appendLine(row.joinToString(",") { it.escape() })
        }
    }

    /**
     * A cell is quoted only if it holds a comma, quote or line break, and inner quotes are
     * doubled, so a"b becomes "a""b".
     */
    private fun String.escape(): String =
        if (any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"${replace("\"", "\"\"")}\""
        } else {
            this
        }
}
