package solutions.tretter.githugandroid

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/** The folder with the built libgithugruntime.so and libgit.so (java.library.path, set by the build). */
val builtNativeDir: File = File(System.getProperty("java.library.path").split(File.pathSeparator).first()).absoluteFile

/**
 * The compose rule for the app. Its effects run on the main thread's dispatcher, as on a device: on
 * the rule's default unconfined one, a coroutine coming back from Dispatchers.Default (a level
 * prepared in the background, the diagnostics) recomposes on that worker thread.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(effectContext = Dispatchers.Main)

/**
 * Does the installer's part on the Robolectric host (nativeLibraryDir names the folder holding
 * libgit.so), then starts MainActivity.
 */
fun launchApp(intent: Intent? = null, nativeDir: File = builtNativeDir): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Every call writes this on the shared application context, so a later launch never inherits
    // an earlier test's folder.
    context.applicationInfo.nativeLibraryDir = nativeDir.path
    return ActivityScenario.launch(intent ?: Intent(context, MainActivity::class.java))
}

/** The terminal's whole output text, or "" while no output box is shown. */
fun ComposeTestRule.terminalText(): String = onAllNodesWithTag("terminal-output", useUnmergedTree = true)
    .fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }.orEmpty()

/** Types a line into the command field and runs it with the keyboard's action, as Enter does. */
fun ComposeTestRule.runInTerminal(command: String) {
    onNodeWithTag("terminal-command-input").performTextInput(command)
    onNodeWithTag("terminal-command-input").performImeAction()
    // Lets the command's output reach the screen before the caller reads terminalText.
    waitForIdle()
}

/** The DataStores live as long as the JVM: each test starts without saved progress or pane layout. */
fun clearSavedState() = runBlocking {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Progress is cleared, but the pane layout is written back as the default rather than deleted.
    context.gameProgressDataStore.edit { it.clear() }
    PaneLayoutStore(context).save(defaultPaneLayout())
}

/** The host's git linked into [dir]: the runtime keeps its git-exec folder beside the binary it is given. */
fun hostGitIn(dir: File): File =
    File(dir, "git").also { Files.createSymbolicLink(it.toPath(), Paths.get("/usr/bin/git")) }
