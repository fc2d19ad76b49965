/*
 * Launches MainActivity without AppTestBase, so no consent is pre-agreed and no meter is
 * installed. It covers the privacy prompt on first start and deleting a saved device from home.
 * Devices are written to the store before launch, so home lists them as soon as consent is given.
 */
package cc.tellania.utility

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.tellania.utility.domain.SavedDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Read fresh on each access from the test's application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<TellaniaApplication>()

    @Test
    fun firstStartAsksConsentAndDisagreeEndsTheApp() {
        // On a fresh start the privacy prompt shows and home stays hidden until it is answered.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.privacy_title)).assertExists()
            compose.onNodeWithText(app.getString(R.string.home_intro)).assertDoesNotExist()
            compose.onNodeWithText(app.getString(R.string.disagree)).performClick()
            compose.waitForIdle()
            // Disagreeing stores no agreement and finishes the activity.
            assertFalse(app.preferences.privacyPolicyAgreed)
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun agreeShowsSavedDevicesAndSwipeThenConfirmDeletesOne() {
        // Two devices are stored before launch so home has rows to show and delete.
        app.devices.upsert(SavedDevice("C0:00:00:00:00:01", "Tellania P1"))
        app.devices.upsert(SavedDevice("C0:00:00:00:00:02", "Tellania P2"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(app.getString(R.string.agree)).performClick()
            assertTrue(app.preferences.privacyPolicyAgreed)
            compose.onNodeWithText(app.getString(R.string.home_intro)).assertExists()
            compose.onNodeWithText("Tellania P2").assertExists()
            // A left swipe does not delete; it asks for confirmation naming that device.
            compose.onNodeWithText("Tellania P1").performTouchInput { swipeLeft() }
            compose.onNodeWithText(app.getString(R.string.delete_device_confirm, "Tellania P1")).assertExists()
            compose.onNodeWithText(app.getString(R.string.confirm)).performClick()
            compose.onNodeWithText("Tellania P1").assertDoesNotExist()
            compose.onNodeWithText("Tellania P2").assertExists()
            // The store itself, not just the list on screen, loses P1 while P2 is kept.
            assertEquals(listOf("Tellania P2"), app.devices.list().map { it.advertisedName })
        }
    }
}
