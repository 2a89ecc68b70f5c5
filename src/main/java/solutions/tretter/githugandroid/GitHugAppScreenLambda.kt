package solutions.tretter.githugandroid

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import kotlinx.coroutines.CoroutineScope

/**
 * Content lambda for the app's scaffold, given the scaffold's inner padding. It holds the screen's
 * shared state holders and hands every one to GitHugAppScreenContent unchanged, so the content
 * reads and writes the same state objects the caller created rather than copies.
 */
private class GitHugAppScreenLambda(
    private val appBackground: Color,
    private val screenScrollState: androidx.compose.foundation.ScrollState,
    private val bottomSystemPadding: Dp,
    private val showHelpOnStartState: androidx.compose.runtime.MutableState<Boolean>,
    private val showHelpOverlayState: androidx.compose.runtime.MutableState<Boolean>,
    private val showDiagnosticDialogState: androidx.compose.runtime.MutableState<Boolean>,
    private val headerTapTimesState: androidx.compose.runtime.MutableState<List<Long>>,
    private val paneLayoutState: androidx.compose.runtime.MutableState<PaneLayout?>,
    private val diagnosticSkinEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val paneLayoutStore: PaneLayoutStore,
    private val levels: List<Level>,
    private val currentLevelIndexState: androidx.compose.runtime.MutableState<Int?>,
    private val completedLevelsState: androidx.compose.runtime.MutableState<Set<String>?>,
    private val runtime: GitRepositoryRuntime,
    private val screenHeightDp: Int,
    private val levelLoadRequestIdState: androidx.compose.runtime.MutableState<Int?>,
    private val outputState: androidx.compose.runtime.MutableState<List<String>>,
    private val commandInputState: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue?>,
    private val inputFieldVersionState: androidx.compose.runtime.MutableState<Int?>,
    private val suppressedImeEchoState: androidx.compose.runtime.MutableState<String?>,
    private val hintIndexState: androidx.compose.runtime.MutableState<Int?>,
    private val activeExerciseDetailState: androidx.compose.runtime.MutableState<ExerciseDetailPanel?>,
    private val visibleHintState: androidx.compose.runtime.MutableState<String?>,
    private val historyIndexState: androidx.compose.runtime.MutableState<Int?>,
    private val historyDraftState: androidx.compose.runtime.MutableState<String?>,
    private val editorStateState: androidx.compose.runtime.MutableState<TextEditorState?>,
    private val gitMessageEditorStateState: androidx.compose.runtime.MutableState<GitMessageEditorState?>,
    private val manPageStateState: androidx.compose.runtime.MutableState<ManPageState?>,
    private val isPreparingLevelState: androidx.compose.runtime.MutableState<Boolean?>,
    private val repoState: androidx.compose.runtime.MutableState<RepoState?>,
    private val currentLevel: Level?,
    private val exerciseBoundsState: androidx.compose.runtime.MutableState<Rect?>,
    private val showExerciseDescriptionHintState: androidx.compose.runtime.MutableState<Boolean?>,
    private val gameProgressStore: GameProgressStore,
    private val showTerminalInputHintState: androidx.compose.runtime.MutableState<Boolean>,
    private val commandHistoryState: androidx.compose.runtime.MutableState<List<String>>,
    private val solvedCelebrationTitleState: androidx.compose.runtime.MutableState<String?>,
    private val promptBoundsState: androidx.compose.runtime.MutableState<Rect>,
) {
    // Takes the padding supplied by the enclosing scaffold. Dropping it would let the content draw
    // under the bars that padding accounts for.
    @Composable
    operator fun invoke(it: PaddingValues) {
        // Padding is applied after fillMaxSize, so the surface fills the whole area and then
        // insets its content; the background colour covers the inset region as well.
        Surface(modifier = Modifier.fillMaxSize().padding(it), color = appBackground) {
            // The argument order here must match GitHugAppScreenContent's parameters exactly,
            // because many of them share a type and a swap would still compile.
            GitHugAppScreenContent(appBackground, screenScrollState, bottomSystemPadding, showHelpOnStartState, showHelpOverlayState, showDiagnosticDialogState, headerTapTimesState, paneLayoutState, diagnosticSkinEnabledState, scope, paneLayoutStore, levels, currentLevelIndexState, completedLevelsState, runtime, screenHeightDp, levelLoadRequestIdState, outputState, commandInputState, inputFieldVersionState, suppressedImeEchoState, hintIndexState, activeExerciseDetailState, visibleHintState, historyIndexState, historyDraftState, editorStateState, gitMessageEditorStateState, manPageStateState, isPreparingLevelState, repoState, currentLevel, exerciseBoundsState, showExerciseDescriptionHintState, gameProgressStore, showTerminalInputHintState, commandHistoryState, solvedCelebrationTitleState, promptBoundsState)
        }
    }
}
