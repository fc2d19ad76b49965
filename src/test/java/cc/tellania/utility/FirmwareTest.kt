/*
 * Drives MainActivity's firmware page end to end against the catalog server and the meter
 * installed by launch. It covers showing versions, upgrading, leaving during the reboot, a
 * download that is not a zip, and rescue of a meter already in DFU mode. Each test grants
 * Bluetooth, launches, and reaches the page through openFirmware. Where a flash happens it calls
 * runDfu, which keeps running the services the app started. It then checks app.dfu.state together
 * with the meter's own fields.
 */
package cc.tellania.utility

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.tellania.utility.dfu.DfuState
import cc.tellania.utility.dfu.DfuStateTransitions
import cc.tellania.utility.domain.FileUrl
import cc.tellania.utility.domain.FirmwareRelease
import cc.tellania.utility.domain.PrivateProtocol
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import standin.CatalogServer
import standin.PowerMeter
import standin.runStartedServices

@RunWith(AndroidJUnit4::class)
class FirmwareTest : AppTestBase() {
    /**
     * Waiting for the latest_version text means the catalog reply has arrived before any test
     * looks for version numbers.
     */
    private fun openFirmware() {
        openDetail()
        tap(text(R.string.firmware_update))
        waitForText(text(R.string.latest_version))
    }

    /** Runs the DFU service that the app started, as the host does, until the update has ended. */
    private fun runDfu() {
        // A 30-second budget spent in 0.2-second idle steps, so at most 150 rounds before the
        // check fails and reports the last state.
        var left = 30.0
        // The loop stops on either outcome, complete or error; callers assert which one it was.
        while (app.dfu.state.value.let { !it.complete && it.error == null }) {
            check(left > 0) { "the update did not end: ${app.dfu.state.value}" }
            // Each round runs the services the app has started so far, then lets the looper, UI
            // clock and network threads advance before the state is read again.
            runStartedServices(app)
            idle(0.2)
            left -= 0.2
        }
    }

    @Test
    fun pageShowsCurrentAndLatestVersionsWithReleaseNotesAndRollbacks() {
        allowBluetooth()
        launch().use {
            openFirmware()
            // Version code 132 formats as 1.3.2 (the meter's version) and 140 as 1.4.0 (the newest
            // matching release), following FirmwareVersion.format in the domain tests.
            compose.onNodeWithText("1.3.2").assertExists()
            compose.onNodeWithText("1.4.0").assertExists()
            compose.onNodeWithText("Temperature in device logs.\nFaster calibration.").assertExists()
            // Lets the older releases load before the rollback list is scrolled.
            idle(1.0)
            listOf("1.2.8", "1.2.0").forEach {
                // performScrollToNode fails when no such node exists, so scrolling to 1.2.8 and
                // 1.2.0 also asserts that these rollbacks are listed.
                compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.version_format, it)))
            }
            // 1.5.0 is in the catalog but is listed under P2 in the rescue test, so it must not be
            // offered to this meter.
            compose.onNodeWithText(text(R.string.version_format, "1.5.0")).assertDoesNotExist()
        }
    }

    @Test
    fun upgradeRebootsTheMeterIntoDfuAndFlashesTheNewVersion() {
        allowBluetooth()
        launch().use {
            openFirmware()
            // Upgrade only marks 1.4.0 as chosen; nothing is installed until the confirm dialog,
            // which names that version, is accepted.
            tap(text(R.string.firmware_upgrade_now))
            compose.onNodeWithText(text(R.string.firmware_confirm, "1.4.0")).assertExists()
            tap(text(R.string.confirm))
            waitForText(text(R.string.dfu_progress))
            // About four seconds is enough for the app to have commanded the meter into DFU mode
            // before the flash starts.
            idle(4.0)
            assertTrue(meter.inDfu)
            runDfu()
            assertNull(app.dfu.state.value.error)
            assertTrue(app.dfu.state.value.complete)
            assertFalse(meter.inDfu)
            // Leaving DFU mode and reporting 140 shows that the meter rebooted into the newly
            // flashed 1.4.0.
            assertEquals(140, meter.firmwareVersion)
        }
    }

    @Test
    fun leavingTheAppWhileTheMeterRebootsEndsTheUpgradeWithoutAnError() {
        allowBluetooth()
        launch().use {
            openFirmware()
            tap(text(R.string.firmware_upgrade_now))
            tap(text(R.string.confirm))
            // Waits until the update has reached the waiting-for-DFU phase, i.e. while the meter
            // is rebooting.
            waitForText(DfuStateTransitions.waitingForDfu().phase)
            it.moveToState(Lifecycle.State.DESTROYED)
            compose.mainClock.advanceTimeBy(1000)
            // Equal to a fresh DfuState(): destroying the activity at this point resets the
            // manager to idle rather than leaving an error behind.
            assertEquals(DfuState(), app.dfu.state.value)
        }
    }

    @Test
    fun aDownloadThatIsNotAZipEndsInTheErrorState() {
        allowBluetooth()
        launch().use {
            openFirmware()
            // The file is a PNG from the catalog's product images, so the download succeeds but is
            // not a zip archive.
            val notZip = FileUrl.apiFile(CatalogServer.fileViewUrl, "products/device-models/p1.png")!!
            // Starts the upgrade directly, bypassing the page's buttons; the release says 1.4.0
            // but points at the PNG.
            MainScope().launch { runFirmwareUpgrade(app, FirmwareRelease(140, "1.4.0", "S1-2026", null, null, notZip), null) }
            waitForText(text(R.string.retry))
            // The error is set and nothing is running, the meter never entered DFU mode and no
            // service was started, so the archive is rejected before the meter is rebooted.
            assertNotNull(app.dfu.state.value.error)
            assertFalse(app.dfu.state.value.running)
            assertFalse(meter.inDfu)
            assertNull(shadowOf(app).nextStartedService)
        }
    }

    @Test
    fun rescueListsTheProductsAndFlashesTheRescueDevice() {
        allowBluetooth()
        launch().use {
            // Puts the meter into DFU mode first, so the scan finds it under DFU_NAME rather than
            // its normal name.
            meter.command(PrivateProtocol.enterDfu)
            idle(0.5)
            tap(text(R.string.add_device))
            waitForText(PowerMeter.DFU_NAME)
            tap(PowerMeter.DFU_NAME)
            // A device in DFU mode leads to the product picker instead of the detail page.
            waitForText(text(R.string.select_product).uppercase())
            compose.onNodeWithText("S1-2026").assertExists()
            compose.onNodeWithText("P2").assertExists()
            tap("P2")
            // Under P2 only P2's releases are listed: 1.1.0 and 1.5.0 appear, while S1-2026's
            // 1.4.0 does not.
            compose.onNodeWithText(text(R.string.version_format, "1.1.0")).assertExists()
            compose.onNodeWithText(text(R.string.version_format, "1.4.0")).assertDoesNotExist()
            tap(text(R.string.version_format, "1.5.0"))
            tap(text(R.string.confirm))
            waitForText(text(R.string.dfu_progress))
            runDfu()
            assertTrue(app.dfu.state.value.complete)
            assertFalse(meter.inDfu)
            assertEquals(150, meter.firmwareVersion)
            // Rescuing a DFU device does not add it to the saved devices.
            assertTrue(app.devices.list().isEmpty())
        }
    }
}
