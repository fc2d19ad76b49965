/*
 * The start, not a test: runs MainActivity under Robolectric (Android's host here) with the
 * power-meter and catalog stand-ins, then reads typed lines from standard input and acts on the
 * screen (see README). Run by the README's start command through JUnitCore. It also does the
 * host's part that Robolectric only records: it runs each service the app starts, and prints each
 * activity it asks to start, with the text of a file it shares.
 */
package standin

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.tellania.utility.MainActivity
import cc.tellania.utility.TellaniaApplication
import cc.tellania.utility.domain.PrivateProtocol
import android.content.pm.PackageManager
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * Runs each service that the app started and Robolectric only recorded, as Android would: the
 * Nordic DFU library's service, for one, then talks to the meter on its worker thread.
 */
fun runStartedServices(app: Application) {
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Service>
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
    }
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic
        fun startCatalog() {
            CatalogServer.start()
        }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<TellaniaApplication>()
    private lateinit var activity: Activity

    @Test
    fun run() {
        val meter = PowerMeter.install(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity = it }
            settle(1.0)
            printScreen()
            val input = System.`in`.bufferedReader()
            while (true) {
                val line = input.readLine()?.trim() ?: break
                if (line.isEmpty()) continue
                println("> $line")
                val word = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "").trim()
                try {
                    when (word) {
                        "tap" -> node(rest, clickable = true).apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
                        "swipe" -> node(rest).performTouchInput { swipeLeft() }
                        "allow", "deny" -> answerPermissions(word == "allow")
                        "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                        "dfu" -> meter.command(PrivateProtocol.enterDfu)
                        "wait" -> settle(rest.toDouble())
                        "screen" -> Unit
                        "shot" -> shot(File(System.getenv("PWD") ?: ".").resolve(rest))
                        "quit" -> return
                        else -> println("Commands: tap TEXT, swipe TEXT, allow, deny, back, dfu, wait SECONDS, screen, shot FILE.png, quit")
                    }
                } catch (error: Throwable) {
                    if (error is InterruptedException) throw error
                    println("! ${error.message?.lineSequence()?.firstOrNull()}")
                }
                if (activity.isFinishing) {
                    println("(the app has ended)")
                    return
                }
                if (word != "wait") settle(1.0)
                printScreen()
                printStartedActivities()
            }
        }
    }

    /** The first node showing TEXT; tap takes the first one that can be clicked. */
    private fun node(text: String, clickable: Boolean = false): SemanticsNodeInteraction {
        val shows = hasText(text, substring = true) or hasContentDescription(text, substring = true)
        return compose.onAllNodes(if (clickable) shows and hasClickAction() else shows).onFirst()
    }

    /** Lets time pass on the main looper and the UI clock, and as much real time for the network and service threads. */
    private fun settle(seconds: Double) {
        repeat(maxOf(1, (seconds * 10).toInt())) {
            runStartedServices(app)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        compose.waitForIdle()
    }

    private fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return println("! no permission request is pending")
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    }

    private fun printScreen() {
        println("---- screen ----")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printNode)
        println("----------------")
    }

    /** What the app asked the host to open, which Robolectric only records: each activity start, and a shared file's text. */
    private fun printStartedActivities() {
        while (true) printIntent(shadowOf(app).nextStartedActivity ?: return)
    }

    private fun printIntent(intent: Intent, label: String = "starts an activity") {
        println("($label) action=${intent.action} data=${intent.data} type=${intent.type}")
        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { printIntent(it, "the chooser offers") }
        intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { uri ->
            println("(shared file $uri)")
            app.contentResolver.openInputStream(uri)?.bufferedReader()?.useLines { it.forEach(::println) }
        }
    }

    private fun printNode(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("<${it.text}>") }
        node.children.forEach(::printNode)
    }

    /** Draws every window of the app (the activity, then dialogs) into one PNG. */
    private fun shot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        val views = ReflectionHelpers.getField<List<View>>(Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null), "mViews")
        views.forEach { view ->
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
