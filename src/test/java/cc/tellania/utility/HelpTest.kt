/*
 * Opens help from home, which works without Bluetooth permission, and checks the three help
 * sections, the support mail intent and that back returns home.
 */
package cc.tellania.utility

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HelpTest : AppTestBase() {
    @Test
    fun helpOpensFromHomeWithItsStepsMailsSupportAndBackReturnsHome() {
        launch().use { scenario ->
            tap(text(R.string.help))
            compose.onNodeWithText(text(R.string.help_center)).assertExists()
            listOf(R.string.help_connect_title, R.string.help_wake_title, R.string.help_calibrate_title).forEach {
                compose.onNodeWithText(text(it)).assertExists()
            }
            tap(text(R.string.email_support))
            // Robolectric records activities instead of starting them; the next one must be a
            // SENDTO intent with a mailto address.
            val mail = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto", mail.data!!.scheme)
            // Back goes through the dispatcher as a system back press would; the short idle lets
            // navigation recompose home.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            idle(0.2)
            compose.onNodeWithText(text(R.string.home_intro)).assertExists()
        }
    }
}
