package solutions.tretter.githugandroid

import kotlinx.coroutines.CoroutineScope

/**
 * Save action for the file editor. It captures every state holder that saveEditor may touch, since
 * a save can solve the level and lead on to progress, celebration and level loading. It captures
 * currentLevel as a value, so it reflects the level at the time this object was built.
 */
private class SaveEditorLambda(
    private val runtime: GitRepositoryRuntime,
    private val currentLevel: Level?,
    private val editorStateState: androidx.compose.runtime.MutableState<TextEditorState?>,
    private val repoState: androidx.compose.runtime.MutableState<RepoState?>,
    private val levels: List<Level>,
    private val scope: CoroutineScope,
    private val gitMessageEditorStateState: androidx.compose.runtime.MutableState<GitMessageEditorState?>,
    private val completedLevelsState: androidx.compose.runtime.MutableState<Set<String>?>,
    private val outputState: androidx.compose.runtime.MutableState<List<String>>,
    private val solvedCelebrationTitleState: androidx.compose.runtime.MutableState<String?>,
    private val gameProgressStore: GameProgressStore,
    private val screenHeightDp: Int,
    private val levelLoadRequestIdState: androidx.compose.runtime.MutableState<Int?>,
    private val currentLevelIndexState: androidx.compose.runtime.MutableState<Int?>,
    private val commandInputState: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue?>,
    private val inputFieldVersionState: androidx.compose.runtime.MutableState<Int?>,
    private val suppressedImeEchoState: androidx.compose.runtime.MutableState<String?>,
    private val hintIndexState: androidx.compose.runtime.MutableState<Int?>,
    private val activeExerciseDetailState: androidx.compose.runtime.MutableState<ExerciseDetailPanel?>,
    private val visibleHintState: androidx.compose.runtime.MutableState<String?>,
    private val historyIndexState: androidx.compose.runtime.MutableState<Int?>,
    private val historyDraftState: androidx.compose.runtime.MutableState<String?>,
    private val manPageStateState: androidx.compose.runtime.MutableState<ManPageState?>,
    private val isPreparingLevelState: androidx.compose.runtime.MutableState<Boolean?>,
    private val paneLayoutState: androidx.compose.runtime.MutableState<PaneLayout?>,
    private val paneLayoutStore: PaneLayoutStore,
) : Function0<Unit> {
    // Delegates the entire save to saveEditor. The argument order must match its parameter list,
    // because several arguments share a type and a swap would still compile.
    override fun invoke() {
        saveEditor(runtime, currentLevel, editorStateState, repoState, levels, scope, gitMessageEditorStateState, completedLevelsState, outputState, solvedCelebrationTitleState, gameProgressStore, screenHeightDp, levelLoadRequestIdState, currentLevelIndexState, commandInputState, inputFieldVersionState, suppressedImeEchoState, hintIndexState, activeExerciseDetailState, visibleHintState, historyIndexState, historyDraftState, manPageStateState, isPreparingLevelState, paneLayoutState, paneLayoutStore)
    }
}
