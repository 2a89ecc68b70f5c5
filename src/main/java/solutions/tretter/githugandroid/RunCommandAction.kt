package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the full terminal and game state so a single no-argument callback can run the typed
 * command. The arguments go to runCommand in the order it declares.
 */
private class RunCommandAction(
    private val currentLevel: Level?,
    private val runtime: GitRepositoryRuntime,
    private val commandInput: MutableState<TextFieldValue>,
    private val isPreparingLevel: MutableState<Boolean>,
    private val output: MutableState<List<String>>,
    private val inputFieldVersion: MutableState<Int>,
    private val levels: List<Level>,
    private val screenHeightDp: Int,
    private val activeExerciseDetail: MutableState<ExerciseDetailPanel>,
    private val visibleHint: MutableState<String>,
    private val scope: CoroutineScope,
    private val paneLayout: MutableState<PaneLayout>,
    private val paneLayoutStore: PaneLayoutStore,
    private val repo: MutableState<RepoState>,
    private val showHelpOverlay: MutableState<Boolean>,
    private val showTerminalInputHint: MutableState<Boolean>,
    private val showExerciseDescriptionHint: MutableState<Boolean>,
    private val suppressedImeEcho: MutableState<String?>,
    private val commandHistory: MutableState<List<String>>,
    private val historyIndex: MutableState<Int>,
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
) : () -> Unit {
    // Every field is forwarded to runCommand, including the level loading, history, editor and
    // progress state. Adding a parameter means changing both the constructor and this call.
    override fun invoke() {
        runCommand(
            currentLevel,
            runtime,
            commandInput,
            isPreparingLevel,
            output,
            inputFieldVersion,
            levels,
            screenHeightDp,
            activeExerciseDetail,
            visibleHint,
            scope,
            paneLayout,
            paneLayoutStore,
            repo,
            showHelpOverlay,
            showTerminalInputHint,
            showExerciseDescriptionHint,
            suppressedImeEcho,
            commandHistory,
            historyIndex,
            historyDraft,
            editorState,
            manPageState,
            gitMessageEditorState,
            completedLevels,
            solvedCelebrationTitle,
            gameProgressStore,
            levelLoadRequestId,
            currentLevelIndex,
            hintIndex,
        )
    }
}
