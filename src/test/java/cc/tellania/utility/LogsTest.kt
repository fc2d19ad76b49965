/*
 * Covers the meter's logs page: reading its records, exporting them as a shared CSV, and clearing
 * them. readLogs taps read and idles a second so the log frames arrive in app.ble.snapshot before
 * assertions. Tests reach the page through openDetail and the device_logs entry.
 */
package cc.tellania.utility

import android.content.Intent
import android.net.Uri
import java.io.File
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LogsTest : AppTestBase() {
    /**
     * One second is enough for the meter's log frames to be read into the snapshot.
     */
    private fun readLogs() {
        tap(text(R.string.read_device_logs))
        idle(1.0)
    }

    @Test
    fun readingShowsTheMetersRecordsWithTheirEvents() {
        allowBluetooth()
        launch().use {
            openDetail()
            tap(text(R.string.device_logs))
            // Before any read the page shows the empty state.
            compose.onNodeWithText(text(R.string.no_device_logs)).assertExists()
            readLogs()
            val records = app.ble.snapshot.value.logs.records
            assertEquals(meter.logs.size, records.size)
            // The meter holds five records: power on, calibration, sleep and two running records.
            assertEquals(5, records.size)
            listOf(R.string.event_power_on, R.string.event_calibration, R.string.event_sleep).forEach {
                compose.onNodeWithText(text(it)).assertExists()
            }
            // RUNNING appears twice while the other events appear once each.
            assertEquals(2, compose.onAllNodes(androidx.compose.ui.test.hasText(text(R.string.event_running))).fetchSemanticsNodes().size)
            // Temperature and realtime offset lines show, so this meter's logs include
            // temperature.
            compose.onNodeWithText("${text(R.string.temperature)}: 25.5 °C").assertExists()
            compose.onNodeWithText("${text(R.string.realtime_offset)}: -233").assertExists()
        }
    }

    @Test
    fun exportWritesTheRecordsAsCsvAndSharesIt() {
        allowBluetooth()
        launch().use {
            openDetail()
            tap(text(R.string.device_logs))
            readLogs()
            tap(text(R.string.export_csv))
            // The export starts a chooser wrapping a SEND intent whose stream is the CSV file.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The file is shared through the app's FileProvider and lives under cacheDir/exports,
            // named by the URI's last path segment.
            assertEquals("cc.tellania.utility.fileprovider", uri.authority)
            val lines = File(app.cacheDir, "exports/${uri.lastPathSegment}").readLines()
            // The header row is the CSV headers plus the temperature column; CsvExporter writes a
            // leading BOM, which is stripped before comparing.
            assertEquals(text(R.string.csv_headers) + "," + text(R.string.csv_temperature), lines[0].removePrefix("\uFEFF"))
            // One header line and one line per record: 1 + 5 = 6.
            assertEquals(6, lines.size)
            // The time cell is matched loosely because it depends on when the logs were read.
            assertTrue(lines[1], lines[1].matches(Regex("1,[0-9: -]+,0x68E7,${text(R.string.event_power_on)},-240,-236,23.1")))
            assertTrue(lines[5], lines[5].endsWith(",${text(R.string.event_sleep)},-240,-239,24.0"))
        }
    }

    @Test
    fun clearThenReadShowsNoLogs() {
        allowBluetooth()
        launch().use {
            openDetail()
            tap(text(R.string.device_logs))
            readLogs()
            tap(text(R.string.clear_logs))
            compose.onNodeWithText(text(R.string.clear_logs_warning)).assertExists()
            tap(text(R.string.confirm))
            idle(0.5)
            // Clearing empties the meter; reading again shows the empty state and a complete log.
            assertTrue(meter.logs.isEmpty())
            readLogs()
            compose.onNodeWithText(text(R.string.no_device_logs)).assertExists()
            assertTrue(app.ble.snapshot.value.logs.complete)
        }
    }
}
