/*
 * Robolectric tests that launch MainActivity through launchApp after clearing saved state. The
 * first runs a real git session at the terminal, including interactive git add -p answers. The
 * second points the native folder at an empty directory and expects the unavailable screen. The
 * third launches once without and once with the diagnostics extra, then counts the result lines
 * for each level.
 */
package solutions.tretter.githugandroid

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts MainActivity as a device would, with git running through the JNI bridge. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The rule runs effects on the main dispatcher, so state written after background work
     * recomposes on the main thread.
     */
    @get:Rule
    val compose = appComposeRule()

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * Looked up on each use instead of stored.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startClean() = clearSavedState()

    @Test
    fun gitRunsThroughTheNativeBridge() {
        launchApp()
        compose.waitForIdle()
        assertTrue(GitRepositoryRuntime(context).isNativeGitAvailable)
        // The terminal's first output must be the runtime's startup banner.
        assertTrue(compose.terminalText().startsWith(GitRepositoryRuntime(context).startupBanner()))

        compose.runInTerminal("git init")
        assertTrue(compose.terminalText(), compose.terminalText().contains("Initialized empty Git repository"))
        compose.runInTerminal("touch notes.txt")
        compose.runInTerminal("git add notes.txt")
        compose.runInTerminal("git status")
        assertTrue(compose.terminalText().contains("new file:   notes.txt"))
        compose.runInTerminal("git commit -m \"First notes\"")
        assertTrue(compose.terminalText().contains("First notes"))
        compose.runInTerminal("echo hello >> notes.txt")
        compose.runInTerminal("git log --format=%s")
        // --format=%s prints only subjects, so the last line of output is the one commit's
        // subject.
        assertTrue(compose.terminalText().trimEnd().endsWith("First notes"))

        // An interactive session takes its answers line by line.
        compose.runInTerminal("git add -p")
        // git's hunk prompt ends in "?", so the session is waiting for an answer.
        assertTrue(compose.terminalText().trimEnd().endsWith("?"))
        // A blank line is an answer too: git asks again.
        compose.runInTerminal("")
        // An empty answer makes git repeat the question, so "Stage this hunk" now appears exactly
        // twice.
        assertEquals(compose.terminalText(), 2, Regex("Stage this hunk").findAll(compose.terminalText()).count())
        compose.runInTerminal("y")
        // On a busy machine git may outlive the bridge's one-second read; the session then takes
        // the next line as its input, so one line is spent before the check.
        compose.runInTerminal("git status")
        compose.runInTerminal("git diff --cached --stat")
        // One added line to notes.txt is staged, which the stat reports as "notes.txt | 1 +".
        assertTrue(compose.terminalText(), compose.terminalText().contains("notes.txt | 1 +"))
    }

    @Test
    fun missingBundledGitShowsTheUnavailableScreen() {
        // An empty folder stands in as the native library directory, so git cannot be found there.
        launchApp(nativeDir = temp.newFolder("empty-native-dir"))
        compose.waitForIdle()
        assertFalse(GitRepositoryRuntime(context).isNativeGitAvailable)
        compose.onNodeWithTag("missing-native-git").assertTextEquals(GitRepositoryRuntime(context).unavailableMessage())
        // With no terminal on screen, terminalText returns "".
        assertEquals("", compose.terminalText())
    }

    @Test
    fun diagnosticsIntentRunsEveryLevelsChecks() {
        // use closes the first scenario before the diagnostics launch; without the extra, no total
        // node exists and the terminal shows output.
        launchApp().use {
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithTag("diagnostics-total").fetchSemanticsNodes().isEmpty())
            assertTrue(compose.terminalText().isNotEmpty())
        }

        launchApp(Intent(context, MainActivity::class.java).putExtra(DiagnosticsIntentExtra, true))
        // Waits up to 1,200,000 ms, that is twenty minutes, for the total line to read Done.
        compose.waitUntil(timeoutMillis = 1_200_000) {
            compose.onAllNodesWithTag("diagnostics-total").fetchSemanticsNodes().any { it.text().startsWith("Done") }
        }
        val lines = compose.onNodeWithTag("diagnostics-results").fetchSemanticsNode().text().lines()
        for (level in sampleLevels()) {
            val checks = level.setupChecks.size + level.testCases.size + level.negativeTestCases.size
            // substringAfter(' ') drops the "PASS " or "FAIL " prefix; the trailing space in the
            // prefix keeps an id such as "push" from also matching "push_branch" lines.
            assertEquals(level.id, checks, lines.count { it.substringAfter(' ').startsWith("${level.id} ") })
        }
    }

    /**
     * Joins all text parts of a node, or gives "" when the node has no text.
     */
    private fun androidx.compose.ui.semantics.SemanticsNode.text() =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }.orEmpty()
}
