package cc.tellania.utility

import android.Manifest
import android.app.Activity
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import standin.CatalogServer
import standin.PowerMeter

/** Runs MainActivity as a user meets it, with the meter stand-in in range. */
abstract class AppTestBase {
    companion object {
        @BeforeClass @JvmStatic
        fun startCatalog() {
            CatalogServer.start()
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    protected val app get() = ApplicationProvider.getApplicationContext<TellaniaApplication>()
    protected lateinit var meter: PowerMeter
    protected lateinit var activity: Activity

    protected fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    protected fun allowBluetooth() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Starts past the privacy consent, with the meter advertising. */
    protected fun launch(): ActivityScenario<MainActivity> {
        meter = PowerMeter.install(app)
        app.preferences.privacyPolicyAgreed = true
        return ActivityScenario.launch(MainActivity::class.java).also { scenario -> scenario.onActivity { activity = it } }
    }

    /** Lets time pass on the main looper and the UI clock, and as much real time for the network threads. */
    protected fun idle(seconds: Double) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    protected fun tap(text: String) =
        compose.onAllNodes((hasContentDescription(text) or hasText(text, substring = true)) and hasClickAction()).onFirst()
            .apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

    protected fun waitForText(text: String, seconds: Double = 10.0) {
        var left = seconds
        while (compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
            check(left > 0) { "\"$text\" did not show" }
            idle(0.2)
            left -= 0.2
        }
    }

    /** Adds the meter through SCAN, as a user does from HOME. */
    protected fun addMeter() {
        tap(text(R.string.add_device))
        waitForText(PowerMeter.NAME)
        tap(PowerMeter.NAME)
        waitForText(text(R.string.status_online))
    }

    /** Adds the meter and opens its detail page. */
    protected fun openDetail() {
        addMeter()
        tap(PowerMeter.NAME)
        waitForText(text(R.string.device_details))
        idle(2.0)
    }
}
