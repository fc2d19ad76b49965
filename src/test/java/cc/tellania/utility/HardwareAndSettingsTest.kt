/*
 * Covers the meter's hardware info page and the settings actions: readings, calibration, the power
 * scale round trip and deep sleep. Each test reaches the detail page through openDetail, works the
 * UI, then checks both the shown text and the meter's state.
 */
package cc.tellania.utility

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.tellania.utility.domain.ConnectionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HardwareAndSettingsTest : AppTestBase() {
    @Test
    fun hardwareShowsTheMetersIdentityAndAdcVerdict() {
        allowBluetooth()
        launch().use {
            openDetail()
            tap(text(R.string.hardware_info))
            waitForText(text(R.string.sensor_data).uppercase())
            // The serial number and firmware version come from the meter's identity replies, the
            // same ones StandInsTest reads into the snapshot.
            compose.onNodeWithText("0C:7F:51:00:12:34").assertExists()
            compose.onNodeWithText("1.3.2").assertExists()
            // The power scale can show later than the page itself, so it gets its own two-second
            // wait.
            waitForText("${meter.powerScale}%", seconds = 2.0)
            // An ADC offset of -240 falls within the range isAdcOffsetQualified accepts (1000
            // passes, -1001 fails).
            compose.onNodeWithText("-240 · " + text(R.string.adc_qualified)).assertExists()
            // The current is shown with two decimals; -1.50 counts as normal, as -2.0 does in
            // currentStatus.
            compose.onNodeWithText(text(R.string.current_value, "-1.50") + " · " + text(R.string.current_normal)).assertExists()
        }
    }

    @Test
    fun calibrationReportsSuccessWithBothOffsets() {
        allowBluetooth()
        launch().use {
            openDetail()
            tap(text(R.string.settings))
            tap(text(R.string.calibrate))
            tap(text(R.string.confirm))
            compose.onNodeWithText(text(R.string.calibrating)).assertExists()
            waitForText(text(R.string.calibration_success))
            // Both offsets the meter reports after calibrating, -240 and 2, appear in the success
            // text.
            compose.onNodeWithText(text(R.string.calibration_offsets, "-240", "2")).assertExists()
        }
    }

    @Test
    fun savingPowerScaleWritesItAndReadsItBack() {
        allowBluetooth()
        launch().use {
            openDetail()
            tap(text(R.string.settings))
            waitForText("100%")
            // Each + adds one percent, so five taps take 100% to 105%.
            repeat(5) { compose.onNodeWithText("+").performClick() }
            tap(text(R.string.save))
            idle(1.0)
            // The value must reach the meter, be read back into the snapshot and be shown, proving
            // a full write and read.
            assertEquals(105, meter.powerScale)
            assertEquals(105, app.ble.snapshot.value.powerScale)
            compose.onNodeWithText("105%").assertExists()
        }
    }

    @Test
    fun deepSleepReturnsHomeWithTheMeterOffline() {
        allowBluetooth()
        launch().use {
            openDetail()
            tap(text(R.string.settings))
            tap(text(R.string.deep_sleep))
            compose.onNodeWithText(text(R.string.deep_sleep_warning)).assertExists()
            // Deep sleep needs two confirmations: a warning, then a final one.
            tap(text(R.string.confirm))
            compose.onNodeWithText(text(R.string.deep_sleep_final)).assertExists()
            tap(text(R.string.confirm))
            // After the final confirm the app goes home with the meter offline, disconnected and
            // asleep.
            waitForText(text(R.string.status_offline))
            compose.onNodeWithText(text(R.string.home_intro)).assertExists()
            assertEquals(ConnectionState.DISCONNECTED, app.ble.snapshot.value.connectionState)
            assertTrue(meter.asleep)
        }
    }
}
