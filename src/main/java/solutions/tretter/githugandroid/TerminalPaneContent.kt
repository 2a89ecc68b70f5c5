package solutions.tretter.githugandroid

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

/**
 * Composable body for the terminal pane. It holds the shared states and reads them only when
 * invoked, so every callback sees the current value and not one captured at construction.
 */
private class TerminalPaneContent(
    private val showHelpOverlay: MutableState<Boolean>,
    private val output: MutableState<List<String>>,
    private val inputFieldVersion: MutableState<Int>,
    private val commandInput: MutableState<TextFieldValue>,
    private val showTerminalInputHint: MutableState<Boolean>,
    private val suppressedImeEcho: MutableState<String>,
    private val showExerciseDescriptionHint: MutableState<Boolean>,
    private val currentLevel: Level,
    private val runtime: GitRepositoryRuntime,
    private val isPreparingLevel: MutableState<Boolean>,
    private val levels: List<Level>,
    private val screenHeightDp: Int,
    private val activeExerciseDetail: MutableState<ExerciseDetailPanel?>,
    private val visibleHint: MutableState<String?>,
    private val scope: CoroutineScope,
    private val paneLayout: MutableState<PaneLayout>,
    private val paneLayoutStore: PaneLayoutStore,
    private val repo: MutableState<RepoState>,
    private val commandHistory: MutableState<List<String>>,
    private val historyIndex: MutableState<Int?>,
    private val historyDraft: MutableState<String>,
    private val editorState: MutableState<TextEditorState?>,
    private val manPageState: MutableState<ManPageState?>,
    private val gitMessageEditorState: MutableState<GitMessageEditorState?>,
    private val completedLevels: MutableState<Set<String>>,
    private val solvedCelebrationTitle: MutableState<String?>,
    private val gameProgressStore: GameProgressStore,
    private val levelLoadRequestId: MutableState<Int>,
    private val currentLevelIndex: MutableState<Int>,
    private val hintIndex: MutableState<Int>,
    private val promptBounds: MutableState<Rect?>
) : (Composer, Int) -> Unit {
// The changed bit mask follows the Compose calling convention. With bits 0b1011 equal to 2, no
// parameter changed since the last composition.
override fun invoke(composer: Composer, changed: Int) {
        // Nothing changed since the last composition: skip this group
        if ((changed and 0xb) == 2 && composer.skipping) {
            // A skipped group must still close its group, or the slot table falls out of step with
            // the composer.
            composer.skipToGroupEnd()
            return
        }
        // The start and end trace calls are paired and both check isTraceInProgress, so no end is
        // emitted without its start.
        if (isTraceInProgress()) {
            traceEventStart(
                -558647395,
                changed,
                -1,
                "solutions.tretter.githugandroid.ComposableSingletons\$GitHugAppKt.lambda-1.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GitHugApp.kt:692)"
            )
        }
        // The input hint is always passed as false here. The toggle only flips
        // showTerminalInputHint, which the input filter below uses to suppress IME echo.
        TerminalPane(
            lines = output.value,
            inputFieldVersion = inputFieldVersion.value,
            commandInput = commandInput.value,
            showInputHint = false,
            onToggleInputHint = {
                showTerminalInputHint.value = !showTerminalInputHint.value
                showHelpOverlay.value = false
            },
            onCommandInputChange = { incoming ->
                if (incoming.contains('\n')) {
                    // Some IME keys insert a newline instead of sending a submit action. The
                    // newline is dropped and the hint is shown, but the command is not run here.
                    commandInput.value = TextFieldValue(incoming.replace("\n", ""))
                    // The echo marker is cleared so the next keystroke is not taken for an echo of
                    // older text.
                    suppressedImeEcho.value = ""
                    showTerminalInputHint.value = true
                    showExerciseDescriptionHint.value = false
                    showHelpOverlay.value = false
                    // Returning from the TerminalPane label leaves only this callback, not the
                    // composable.
                    return@TerminalPane
                }
                if (incoming.isEmpty() && suppressedImeEcho.value.isNotEmpty() && commandInput.value.text.isEmpty()) {
                    // An empty update that follows a suppressed echo, while the field is already
                    // empty, is the IME clearing its own echo. Consuming it resets the marker
                    // without touching the field.
                    suppressedImeEcho.value = ""
                    return@TerminalPane
                }
                if (commandInput.value.composition != null && showTerminalInputHint.value) {
                    // While the IME is composing and the hint is visible, the incoming text is
                    // recorded as a possible echo. For example, a pending "gi" is stored so a
                    // later "git" can be recognised.
                    suppressedImeEcho.value = incoming
                    commandInput.value = TextFieldValue(incoming)
                    return@TerminalPane
                }
                if (
                    showTerminalInputHint.value &&
                    suppressedImeEcho.value.isNotEmpty() &&
                    incoming.isNotEmpty() &&
                    suppressedImeEcho.value.length <= incoming.length &&
                    suppressedImeEcho.value.all { char -> char in incoming }
                ) {
                    // Incoming text that contains every character of the recorded echo and is at
                    // least as long counts as the IME re-sending it. The field is cleared instead
                    // of keeping that text.
                    suppressedImeEcho.value = ""
                    commandInput.value = TextFieldValue("")
                    return@TerminalPane
                }
                suppressedImeEcho.value = ""
                showTerminalInputHint.value = false
                showHelpOverlay.value = false
                showExerciseDescriptionHint.value = false
                commandInput.value = TextFieldValue(incoming)
            },
            onSubmit = {
                executeTerminalCommand(
                    typedCommand = commandInput.value.text,
                    runtime = runtime,
                    currentLevel = currentLevel,
                    isPreparingLevel = isPreparingLevel,
                    commandInput = commandInput,
                    output = output,
                    inputFieldVersion = inputFieldVersion,
                    levels = levels,
                    screenHeightDp = screenHeightDp,
                    activeExerciseDetail = activeExerciseDetail,
                    visibleHint = visibleHint,
                    scope = scope,
                    paneLayout = paneLayout,
                    paneLayoutStore = paneLayoutStore,
                    repo = repo,
                    showHelpOverlay = showHelpOverlay,
                    showInputHint = showTerminalInputHint,
                    showExerciseDescriptionHint = showExerciseDescriptionHint,
                    suppressedImeEcho = suppressedImeEcho,
                    commandHistory = commandHistory,
                    historyIndex = historyIndex,
                    historyDraft = historyDraft,
                    editorState = editorState,
                    manPageState = manPageState,
                    gitMessageEditorState = gitMessageEditorState,
                    completedLevels = completedLevels,
                    solvedCelebrationTitle = solvedCelebrationTitle,
                    gameProgressStore = gameProgressStore,
                    levelLoadRequestId = levelLoadRequestId,
                    currentLevelIndex = currentLevelIndex,
                    hintIndex = hintIndex
                )
            },
            onExecute = {
                executeRuntimeCommand(
                    typedCommand = commandInput.value.text,
                    runtime = runtime,
                    currentLevel = currentLevel,
                    commandInput = commandInput,
                    repo = repo,
                    output = output,
                    levels = levels,
                    screenHeightDp = screenHeightDp,
                    activeExerciseDetail = activeExerciseDetail,
                    visibleHint = visibleHint,
                    scope = scope,
                    paneLayout = paneLayout,
                    paneLayoutStore = paneLayoutStore
                )
            },
            onShowExercise = {
                showExerciseDetail(
                    runtime = runtime,
                    output = output,
                    currentLevel = currentLevel,
                    levels = levels,
                    screenHeightDp = screenHeightDp,
                    activeExerciseDetail = activeExerciseDetail,
                    visibleHint = visibleHint,
                    scope = scope,
                    paneLayout = paneLayout,
                    paneLayoutStore = paneLayoutStore
                )
            },
            onResetCommandInput = {
                commandInput.value = TextFieldValue("")
            },
            onMoveCursor = {
                moveCursor(commandInput, 1)
            },
            onHistoryUp = {
                historyUp(commandHistory, historyIndex, commandInput, historyDraft)
            },
            onHistoryDown = {
                historyDown(commandHistory, historyIndex, historyDraft, commandInput)
            },
            onPromptBoundsChange = { bounds -> promptBounds.value = bounds },
            composer = composer,
            changed = 805309448,
            dirty1 = 3510,
            dirty2 = 0
        )
        // This closes the trace section opened above, on the same condition.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
