/*
 * Checks the BLE central and the catalog client directly, without the UI. The first test scans,
 * connects and reads the meter's values into the snapshot. The second reads models and firmware
 * lists from the catalog server, including lists that span pages.
 */
package cc.tellania.utility

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.tellania.utility.domain.ConnectionState
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.CatalogServer
import standin.PowerMeter

@RunWith(AndroidJUnit4::class)
class StandInsTest : AppTestBase() {
    @Test
    fun bleCentralScansConnectsAndFillsTheSnapshotFromTheMeter() {
        allowBluetooth()
        meter = PowerMeter.install(app)
        // startScan fills scanResults before it returns, since they are checked on the next line.
        app.ble.startScan()
        assertEquals(listOf(PowerMeter.NAME), app.ble.scanResults.value.map { it.name })
        var connected: Boolean? = null
        MainScope().launch { connected = app.ble.connect(PowerMeter.ADDRESS) }
        // Four seconds of main-looper time let the connect finish and the first readings arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(true, connected)
        val snapshot = app.ble.snapshot.value
        assertEquals(ConnectionState.READY, snapshot.connectionState)
        assertEquals("0C:7F:51:00:12:34", snapshot.serialNumber)
        assertEquals(meter.firmwareVersion, snapshot.firmwareVersion)
        assertEquals(meter.modelValue, snapshot.modelValue)
        assertEquals(meter.battery, snapshot.batteryPercent)
        assertEquals(meter.adcOffset, snapshot.adcOffset)
        assertTrue(snapshot.power!!.powerWatts > 0)
        assertEquals(90, snapshot.power!!.cadenceRpm)
        // Temperature is checked with a 1-degree tolerance.
        assertEquals(24.5, snapshot.sensor!!.temperatureCelsius, 1.0)
    }

    @Test
    fun catalogClientReadsModelsAndFirmwareAcrossPages() = runBlocking {
        val client = app.catalog
        // Model 12 maps to product S1-2026, the product name firmware lists are filtered by.
        assertEquals("S1-2026", client.model(12)!!.product)
        // Only releases newer than 132 are returned by default; older = true returns the older
        // ones, newest first.
        assertEquals(listOf(140), client.firmwares(132, "S1-2026").map { it.versionCode })
        assertEquals(listOf(128, 120), client.firmwares(132, "S1-2026", older = true).map { it.versionCode })
        // all = true gathers all five releases across pages; a request carrying cursor=4 shows
        // that a later page was fetched.
        assertEquals(5, client.firmwares(0, null, all = true).size)
        assertTrue(CatalogServer.requests.any { "cursor=4" in it })
    }
}
