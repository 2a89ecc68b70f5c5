package solutions.tretter.githugandroid

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command's launcher (not a test): starts MainActivity under Robolectric, types each line
 * of standard input into the terminal and runs it, prints the new output lines, and writes a
 * screenshot at the end of input.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp")
class StartLauncher {
    @get:Rule
    val compose = appComposeRule()

    @Test
    fun run() {
        val scenario = launchApp()
        compose.waitForIdle()
        // The text already printed is remembered so that only new lines are printed.
        var shown = compose.terminalText()
        println(shown)
        // This reads until standard input ends; each line is run as typed.
        for (line in System.`in`.bufferedReader().lineSequence()) {
            compose.runInTerminal(line)
            val now = compose.terminalText()
            // If earlier text no longer prefixes the terminal, for example after it was cleared,
            // the whole terminal is printed.
            println(if (now.startsWith(shown)) now.removePrefix(shown).removePrefix("\n") else now)
            shown = now
        }
        // This is resolved against the working directory of the process.
        val file = File("target/start-screenshot.png").absoluteFile
        // Drawing happens on the activity's thread inside onActivity.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: $file")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Running through JUnitCore applies the Robolectric runner and the compose rule. Any
            // failure exits with status 1.
            val result = JUnitCore().run(StartLauncher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
