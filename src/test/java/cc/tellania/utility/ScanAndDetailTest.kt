/*
 * Covers scanning, saving, permissions and the live detail page. It also tests two BLE central
 * rules: a connect cancelled by disconnect, and snapshot updates from several threads. Most tests
 * drive the UI from launch; the last two call app.ble directly.
 */
package cc.tellania.utility

import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.tellania.utility.domain.ConnectionState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.PowerMeter

@RunWith(AndroidJUnit4::class)
class ScanAndDetailTest : AppTestBase() {
    @Test
    fun scanThenTapSavesTheMeterAndHomeListsIt() {
        allowBluetooth()
        launch().use {
            tap(text(R.string.add_device))
            // While the scan runs, refresh is disabled.
            compose.onNodeWithText(text(R.string.scanning)).assertExists()
            compose.onNodeWithContentDescription(text(R.string.refresh)).assertIsNotEnabled()
            waitForText(PowerMeter.NAME)
            tap(PowerMeter.NAME)
            waitForText(text(R.string.home_intro))
            compose.onNodeWithText(PowerMeter.NAME).assertExists()
            // The meter is saved under its address as the local device id, and the connection
            // stays READY.
            assertEquals(listOf(PowerMeter.ADDRESS), app.devices.list().map { it.localDeviceId })
            assertEquals(ConnectionState.READY, app.ble.snapshot.value.connectionState)
        }
    }

    @Test
    fun deniedPermissionShowsTheDenialAndDoesNotScan() {
        // Bluetooth is not granted here, so requestScan shows the explanation because the
        // cool-down still allows a prompt.
        launch().use {
            tap(text(R.string.add_device))
            compose.onNodeWithText(text(R.string.permission_message)).assertExists()
            tap(text(R.string.confirm))
            // Robolectric records the request; it is answered as fully denied by calling
            // onRequestPermissionsResult directly.
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            idle(0.5)
            compose.onNodeWithText(text(R.string.permission_denied)).assertExists()
            compose.onNodeWithText(text(R.string.open_settings)).assertExists()
            // A denial must leave scanning off with no results.
            assertFalse(app.ble.isScanning.value)
            assertTrue(app.ble.scanResults.value.isEmpty())
            // Inside the cool-down the next try goes straight to the denial.
            assertFalse(app.preferences.canRequestBlePermissions())
        }
    }

    @Test
    fun homeTapOpensDetailWithTheMetersLiveMetrics() {
        allowBluetooth()
        launch().use {
            openDetail()
            // Cadence 90, a 51/49 balance, battery and signal come straight from the meter's
            // advertised values.
            compose.onNodeWithText("90").assertExists()
            compose.onNodeWithText(text(R.string.balance_value, "51", "49")).assertExists()
            compose.onNodeWithText(text(R.string.battery_level, meter.battery)).assertExists()
            val watts = app.ble.snapshot.value.power!!.powerWatts
            // Power varies from frame to frame, so only a range is checked.
            assertTrue(watts in 200..220)
            compose.onNodeWithText(text(R.string.signal_strength, meter.rssi)).assertExists()
            // The meter's 1.3.2 is older than the catalog's 1.4.0, so the detail page offers the
            // update.
            waitForText(text(R.string.firmware_available, "1.4.0"))
        }
    }

    @Test
    fun disconnectWhileConnectingEndsTheConnectWithoutARetry() {
        allowBluetooth()
        launch().use {
            tap(text(R.string.add_device))
            waitForText(PowerMeter.NAME)
            var connected: Boolean? = null
            // UNDISPATCHED runs connect up to its first suspension at once, so the disconnect
            // below lands while the connect is in progress.
            MainScope().launch(start = CoroutineStart.UNDISPATCHED) { connected = app.ble.connect(PowerMeter.ADDRESS) }
            app.ble.disconnect()
            idle(5.0)
            // The connect reports false and is not retried; the state stays DISCONNECTED.
            assertEquals(false, connected)
            assertEquals(ConnectionState.DISCONNECTED, app.ble.snapshot.value.connectionState)
        }
    }

    @Test
    fun snapshotUpdatesFromTwoThreadsAreAllKept() {
        // Two threads each add one 50,000 times, starting from a null rssi treated as 0. A total
        // of 100,000 is reached only if update applies each read-modify-write without losing a
        // concurrent one.
        val threads = List(2) { Thread { repeat(50_000) { app.ble.update { s -> s.copy(rssi = (s.rssi ?: 0) + 1) } } } }
        threads.forEach(Thread::start)
        threads.forEach(Thread::join)
        assertEquals(100_000, app.ble.snapshot.value.rssi)
    }
}
