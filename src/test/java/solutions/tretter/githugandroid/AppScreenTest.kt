package solutions.tretter.githugandroid

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app driven through MainActivity and its screen; each test starts without saved progress and
 * picks its level through the levels pane.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class AppScreenTest {
    /**
     * The rule starts no activity. Each test launches its own through start(), so it can recreate,
     * close and launch again.
     */
    @get:Rule
    val compose = appComposeRule()

    /**
     * This runs before any launch, so a first start opens the help overlay instead of resuming a
     * level.
     */
    @Before
    fun startClean() = clearSavedState()

    private val input get() = compose.onNodeWithTag("terminal-command-input")

    /**
     * Unlike onNode, onAllNodes does not fail when nothing matches, so this can answer false.
     */
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Twenty seconds leaves room for levels prepared with real git off the main thread.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    private fun assertTerminalHas(text: String) = assertTrue(compose.terminalText(), text in compose.terminalText())

    /** A key of the terminal's key bar (the ↑ and ↓ labels also sit in every pane header). */
    private fun key(label: String) = compose.onNode(hasText(label) and hasParent(hasScrollAction()))

    /**
     * Requiring a click action picks the button, not a terminal line that holds the same word.
     */
    private fun button(label: String) = compose.onNode(hasText(label) and hasClickAction())

    /**
     * Every pane header repeats the same button labels. A sibling holding the pane's title picks
     * one of them.
     */
    private fun paneButton(pane: String, label: String) = compose.onNode(hasText(label) and hasAnySibling(hasText(pane)))

    /**
     * Scrolls the node into view first, because panes can sit below the visible area.
     */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    /** Launches the app and waits until saved progress is applied: the help overlay opens or the level resumes. */
    private fun start(closeHelp: Boolean = true): ActivityScenario<MainActivity> {
        val scenario = launchApp()
        waitFor { exists(hasTestTag("help-overlay")) || compose.terminalText().startsWith("Resumed at level") }
        // Checking again matters because a resumed start shows no overlay and so has no close
        // button.
        if (closeHelp && exists(hasTestTag("help-overlay"))) compose.onNodeWithTag("help-close").performClick()
        return scenario
    }

    /** The exercise callout's text stands whole above the prompt callout's, so neither covers the other. */
    private fun assertHelpCalloutsApart() {
        val exercise = compose.onNodeWithText("Read the exercise here", substring = true).getBoundsInRoot()
        val prompt = compose.onNodeWithText("Type git commands at the prompt", substring = true).getBoundsInRoot()
        // A bottom edge equal to the other's top still passes.
        assertTrue("$exercise above $prompt", exercise.bottom <= prompt.top)
    }

    private fun selectLevel(id: String) {
        compose.onNodeWithTag("level-$id").tap()
        // Waits for the load message, then checks that the exercise pane switched to the same
        // level.
        waitFor { compose.terminalText().startsWith("Loaded level: ") }
        compose.onNodeWithTag("exercise-title-$id").assertExists()
    }

    @Test
    fun gitCommandTypedIntoTheTerminalShowsItsOutput() {
        start()
        // the prompt's hint stays through the field's own focus request until the field is tapped
        compose.onNodeWithText("Tap here to enter a command or answer.").assertExists()
        input.performClick()
        compose.onNodeWithText("Tap here to enter a command or answer.").assertDoesNotExist()
        compose.runInTerminal("git --version")
        // Matching "git version 2." accepts any 2.x build.
        assertTerminalHas("$ git --version\ngit version 2.")
    }

    @Test
    fun selectingALevelLoadsItsRepository() {
        start()
        selectLevel("status")
        // The whole text is compared, so loading a level must clear the earlier output.
        assertEquals("Loaded level: Status", compose.terminalText())
        compose.runInTerminal("git status --porcelain")
        // In porcelain output, "A " means staged as new and "??" means untracked.
        assertTerminalHas("A  Guardfile")
        assertTerminalHas("?? database.yml")
    }

    @Test
    fun resetRebuildsTheLevel() {
        start()
        selectLevel("add")
        compose.runInTerminal("touch extra.txt")
        compose.runInTerminal("ls")
        assertTerminalHas("extra.txt")

        button("Reset").tap()
        assertEquals("Level reset.", compose.terminalText())
        compose.runInTerminal("ls")
        assertTerminalHas("README")
        // The extra file is gone, so reset rebuilds the sandbox instead of keeping its files.
        assertFalse(compose.terminalText(), "extra.txt" in compose.terminalText())
    }

    @Test
    fun hintShowsEachHintInTurnThenTheLastMessage() {
        start()
        selectLevel("bisect")
        val hints = allGithugLevels().single { it.id == "bisect" }.hints
        // The loop taps four times: three hints, then the closing message.
        assertEquals(3, hints.size)
        (hints + "No more hints for this level.").forEach { expected ->
            button("Hint").tap()
            compose.onNodeWithText(expected).assertExists()
        }
    }

    @Test
    fun suggestionsToggleTheLevelsCommands() {
        start()
        selectLevel("grep")
        button("Suggestions").tap()
        compose.onNodeWithText("git grep TODO").assertExists()
        button("Suggestions").tap()
        assertFalse(exists(hasText("git grep TODO")))
    }

    @Test
    fun historyStepsUpAndDownAndRestoresTheDraft() {
        start()
        compose.runInTerminal("echo one")
        compose.runInTerminal("echo two")
        // "ec" is the draft. Stepping down past the newest entry brings it back unchanged.
        input.performTextInput("ec")
        key("↑").performClick()
        input.assertTextEquals("echo two")
        key("↑").performClick()
        input.assertTextEquals("echo one")
        key("↓").performClick()
        input.assertTextEquals("echo two")
        key("↓").performClick()
        input.assertTextEquals("ec")
    }

    @Test
    fun cursorKeysMoveTheInsertPointOfTheKeyBarInserts() {
        start()
        input.performTextInput("echo ab")
        // "echo ab" with the cursor moved one left, then ".", gives "echo a.b". Two → taps only
        // reach the end, so "-/" lands last: "echo a.b-/".
        key("←").performClick()
        key(".").performClick()
        // the cursor stops at the end of the text
        key("→").performClick()
        key("→").performClick()
        key("-").performClick()
        key("/").performClick()
        input.assertTextEquals("echo a.b-/")
        // The keyboard action runs the line just as Enter does.
        input.performImeAction()
        assertTerminalHas("$ echo a.b-/\na.b-/")
    }

    @Test
    fun tabCompletesOneCandidateAndListsSeveral() {
        start()
        selectLevel("add")
        compose.runInTerminal("touch notes1.txt")
        compose.runInTerminal("touch notes2.txt")
        // README is the only match for "RE", so one tab completes it whole.
        input.performTextInput("cat RE")
        key("↹").performClick()
        input.assertTextEquals("cat README")

        input.performTextClearance()
        input.performTextInput("cat no")
        // notes1.txt and notes2.txt share "notes". The first tab fills that prefix; the second
        // lists both and leaves the input unchanged.
        key("↹").performClick()
        input.assertTextEquals("cat notes")
        key("↹").performClick()
        input.assertTextEquals("cat notes")
        assertTrue(compose.terminalText(), compose.terminalText().endsWith("\ncompletion> notes1.txt notes2.txt"))
    }

    @Test
    fun questionKeyListsTheCommandReference() {
        start()
        key("?").performClick()
        assertTerminalHas("Available sandbox commands:")
        assertTerminalHas("  git help <command>")
    }

    @Test
    fun nanoOpensTheFileSaveWritesItAndDismissWritesNothing() {
        start()
        selectLevel("add")
        compose.runInTerminal("echo first > notes.txt")
        compose.runInTerminal("nano notes.txt")
        val content = compose.onNodeWithTag("text-editor-content")
        content.assert(hasText("first", substring = true))
        // The replaced text is discarded on dismiss, so cat still shows "first".
        content.performTextReplacement("discarded")
        compose.onNodeWithTag("text-editor-dismiss").performClick()
        assertTerminalHas("Editor closed without saving")
        compose.runInTerminal("cat notes.txt")
        // endsWith checks only the newest output, since earlier commands stay in the terminal.
        assertTrue(compose.terminalText(), compose.terminalText().endsWith("$ cat notes.txt\nfirst"))

        compose.runInTerminal("nano notes.txt")
        content.performTextReplacement("second")
        compose.onNodeWithTag("text-editor-save").performClick()
        // Saving closes the editor.
        assertFalse(exists(hasTestTag("text-editor-content")))
        compose.runInTerminal("cat notes.txt")
        assertTrue(compose.terminalText(), compose.terminalText().endsWith("$ cat notes.txt\nsecond"))
    }

    @Test
    fun gitCommitWithoutMessageOpensTheMessageEditorAndSaveCommits() {
        start()
        selectLevel("commit")
        compose.runInTerminal("git commit")
        compose.onNodeWithTag("git-message-editor-title").assertTextEquals("Edit Commit Message")
        compose.onNodeWithTag("git-message-editor-path").assertTextEquals(".git/COMMIT_EDITMSG")
        val editor = compose.onNodeWithTag("git-message-editor-content")
        editor.assert(hasText("# Please enter the commit message", substring = true))
        // typed above git's template, whose lines starting with '#' "will be ignored"
        editor.performTextInput("Add the README")
        compose.onNodeWithTag("git-message-editor-save").performClick()
        assertFalse(exists(hasTestTag("git-message-editor-content")))
        compose.runInTerminal("git log -1 --format=%B")
        // The message is the output after the echoed command. trim drops git's trailing newline.
        val message = compose.terminalText().substringAfter("$ git log -1 --format=%B\n")
        assertTrue(message, message.startsWith("Add the README"))
        assertEquals("template comments are stripped", "Add the README", message.trim())
    }

    @Test
    fun gitHelpOpensTheManPageAndSearchStepsThroughMatches() {
        start()
        selectLevel("add")
        compose.runInTerminal("git help commit")
        assertTerminalHas("Opened git help viewer for commit")
        val page = compose.onNode(hasText("usage: git commit", substring = true))
            .fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.joinToString("") { it.text }
        val count = Regex("amend", RegexOption.IGNORE_CASE).findAll(page).count()
        // At least two matches are needed, so that next and previous have somewhere to move.
        assertTrue(page, count >= 2)

        compose.onNodeWithTag("man-page-search").performTextInput("amend")
        compose.onNodeWithTag("man-page-match-count").assertTextEquals("1/$count")
        compose.onNodeWithTag("man-page-next").performClick()
        compose.onNodeWithTag("man-page-match-count").assertTextEquals("2/$count")
        compose.onNodeWithTag("man-page-previous").performClick()
        // From 2/count, two steps back wrap past 1 to count/count. One step forward then wraps to
        // 1.
        compose.onNodeWithTag("man-page-previous").performClick()
        compose.onNodeWithTag("man-page-match-count").assertTextEquals("$count/$count")
        compose.onNodeWithTag("man-page-next").performClick()
        compose.onNodeWithTag("man-page-match-count").assertTextEquals("1/$count")
        compose.onNodeWithTag("man-page-close").performClick()
        assertFalse(exists(hasTestTag("man-page-search")))
    }

    @Test
    fun movedAndCollapsedPanesAreKeptWhenTheActivityIsRecreated() {
        val scenario = start()
        // Panes are compared by the y position of their title in the root.
        val top = { title: String -> compose.onNodeWithText(title).fetchSemanticsNode().positionInRoot.y }
        assertTrue("default order", top("Visual") < top("Levels"))
        paneButton("Visual", "Collapse").tap()
        // ↑ on Levels moves it above Visual, reversing the default order.
        paneButton("Levels", "↑").tap()
        // Lets the changed layout settle before the activity is destroyed.
        compose.waitForIdle()
        scenario.recreate()
        // a fresh screen starts from the default layout until the saved one is read back
        waitFor { exists(hasText("Expand") and hasAnySibling(hasText("Visual"))) && top("Levels") < top("Visual") }
        // Only Visual was collapsed, so Levels must still show its Collapse button.
        assertFalse(exists(hasText("Expand") and hasAnySibling(hasText("Levels"))))
    }

    @Test
    fun progressAndTheHelpChoiceAreRestoredOnANewStartAndControlsReopensTheHelp() {
        var scenario = start(closeHelp = false)
        assertHelpCalloutsApart()
        // Unticking show-on-start and then confirming stores the choice checked after the
        // relaunch.
        compose.onNodeWithTag("help-show-on-start").performClick()
        compose.onNodeWithTag("help-got-it").performClick()
        selectLevel("status")
        // The file name is this level's answer, typed as a line at the prompt.
        compose.runInTerminal("database.yml")
        assertTerminalHas("👍 Level solved: Status")
        // A solve saves the first unsolved level as the current one.
        compose.onNodeWithTag("exercise-title-init").assertExists()
        compose.runInTerminal("git init")
        assertTerminalHas("👍 Level solved: Init")
        scenario.close()

        // The relaunch reads the saved state: Status shows ✓, and config, the level after init, is
        // current.
        scenario = start(closeHelp = false)
        assertFalse("help stays closed", exists(hasTestTag("help-overlay")))
        compose.onNodeWithTag("level-status").assertTextEquals("✓ Status")
        compose.onNodeWithTag("exercise-title-config").assertExists()
        button("Controls").tap()
        compose.onNodeWithTag("help-overlay").assertExists()
        assertHelpCalloutsApart()
        scenario.close()
    }

    @Test
    fun sevenTapsOnTheHeaderOpenTheDiagnosticSkinDialog() {
        start()
        // Six taps stay under the threshold; the seventh opens the dialog.
        repeat(6) { compose.onNodeWithText("hug").performClick() }
        assertFalse(exists(hasText("Pane color skin")))
        compose.onNodeWithText("hug").performClick()
        compose.onNodeWithText("Pane color skin").assertExists()
    }
}
