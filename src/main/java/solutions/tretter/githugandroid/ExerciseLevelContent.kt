package solutions.tretter.githugandroid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

/**
 * Composable content for the exercise pane. It reads the level, hint and detail state once per
 * composition and wires three actions that share the same pane-layout and output state.
 */
private class ExerciseLevelContent(
    private val currentLevel: Level?,
    private val activeExerciseDetail: MutableState<ExerciseDetailPanel>,
    private val visibleHint: MutableState<String>,
    private val exerciseBounds: MutableState<Rect?>,
    private val showExerciseDescriptionHint: MutableState<Boolean>,
    private val showHelpOverlay: MutableState<Boolean>,
    private val output: MutableState<List<String>>,
    private val levels: List<Level>,
    private val screenHeightDp: Int,
    private val scope: CoroutineScope,
    private val paneLayout: MutableState<PaneLayout>,
    private val paneLayoutStore: PaneLayoutStore,
    private val hintIndex: MutableState<Int>,
    private val runtime: GitRepositoryRuntime,
    private val completedLevels: MutableState<Set<String>>,
    private val gameProgressStore: GameProgressStore,
    private val repo: MutableState<RepoState>,
    private val commandInput: MutableState<TextFieldValue>,
    private val inputFieldVersion: MutableState<Int>,
    private val suppressedImeEcho: MutableState<String?>,
    private val historyIndex: MutableState<Int>,
    private val historyDraft: MutableState<String>,
    private val editorState: MutableState<TextEditorState?>,
    private val gitMessageEditorState: MutableState<GitMessageEditorState?>,
    private val manPageState: MutableState<ManPageState?>,
) : @Composable () -> Unit {
    /**
     * Each call rebuilds the help, hint and submit actions from the current field values, so they
     * always act on the level captured at construction.
     */
    @Composable
    override fun invoke() {
        val level = currentLevel
        // The SUGGESTIONS flag and the hint argument come from the same panel value, so at most
        // one of them is active at a time.
        ExercisePane(
            level,
            if (activeExerciseDetailOf(
                    activeExerciseDetail,
                ) == ExerciseDetailPanel.HINT
            ) {
                // The hint text is passed only while the HINT panel is active. Any other panel
                // gives null, so a hint stored from earlier stays hidden.
                visibleHintOf(
                    visibleHint,
                )
            } else {
                // Null here is the signal for "no hint shown". The stored hint itself is left
                // untouched.
                null
            },
            activeExerciseDetailOf(activeExerciseDetail) == ExerciseDetailPanel.SUGGESTIONS,
            false,
            remember { ExerciseBoundsLambda(exerciseBounds) },
            ExerciseHelpAction(
                showExerciseDescriptionHint,
                showHelpOverlay,
                activeExerciseDetail,
                visibleHint,
                output,
                currentLevel,
                levels,
                screenHeightDp,
                scope,
                paneLayout,
                paneLayoutStore,
            ),
            ExerciseHintAction(
                currentLevel,
                showExerciseDescriptionHint,
                showHelpOverlay,
                hintIndex,
                visibleHint,
                activeExerciseDetail,
                output,
                levels,
                screenHeightDp,
                scope,
                paneLayout,
                paneLayoutStore,
            ),
            ExerciseSubmitAction(
                showExerciseDescriptionHint,
                showHelpOverlay,
                currentLevel,
                scope,
                runtime,
                completedLevels,
                gameProgressStore,
                repo,
                commandInput,
                inputFieldVersion,
                suppressedImeEcho,
                output,
                hintIndex,
                activeExerciseDetail,
                visibleHint,
                historyIndex,
                historyDraft,
                editorState,
                gitMessageEditorState,
                manPageState,
                levels,
                screenHeightDp,
                paneLayout,
                paneLayoutStore,
            ),
        )
    }
}
