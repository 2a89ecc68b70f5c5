package solutions.tretter.githugandroid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

/**
 * Composable content for the levels pane. It receives the mutable state holders and not their
 * values, so that a level selection can write back to the same state the rest of the screen reads.
 */
private class LevelsPaneContent(
	private val levels: List<Level>,
	private val currentLevelIndex: MutableState<Int>,
	private val completedLevels: MutableState<Set<String>>,
	private val scope: CoroutineScope,
	private val runtime: GitRepositoryRuntime,
	private val screenHeightDp: Int,
	private val levelLoadRequestId: MutableState<Int>,
	private val output: MutableState<List<String>>,
	private val commandInput: MutableState<TextFieldValue>,
	private val inputFieldVersion: MutableState<Int>,
	private val suppressedImeEcho: MutableState<String?>,
	private val hintIndex: MutableState<Int>,
	private val activeExerciseDetail: MutableState<ExerciseDetailPanel?>,
	private val visibleHint: MutableState<String?>,
	private val historyIndex: MutableState<Int>,
	private val historyDraft: MutableState<String>,
	private val editorState: MutableState<TextEditorState?>,
	private val gitMessageEditorState: MutableState<GitMessageEditorState?>,
	private val manPageState: MutableState<ManPageState?>,
	private val isPreparingLevel: MutableState<Boolean>,
	private val repo: MutableState<RepoState>,
	private val paneLayout: MutableState<PaneLayout>,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		// Both values are read here inside the composable, so a change to the current level or to
		// the completed set recomposes the pane.
		val currentIndexValue = currentLevelIndex.readCurrentLevelIndex()
		val completedLevelsValue = completedLevels.readCompletedLevels()
		// A new LevelSelectHandler is built on every recomposition. It keeps only references to
		// the state holders, so every instance writes to the same state.
		LevelsPane(
			levels = levels,
			currentLevelIndex = currentIndexValue,
			completedLevels = completedLevelsValue,
			onLevelSelected = LevelSelectHandler(
				levels = levels,
				scope = scope,
				runtime = runtime,
				screenHeightDp = screenHeightDp,
				levelLoadRequestId = levelLoadRequestId,
				currentLevelIndex = currentLevelIndex,
				output = output,
				commandInput = commandInput,
				inputFieldVersion = inputFieldVersion,
				suppressedImeEcho = suppressedImeEcho,
				hintIndex = hintIndex,
				activeExerciseDetail = activeExerciseDetail,
				visibleHint = visibleHint,
				historyIndex = historyIndex,
				historyDraft = historyDraft,
				editorState = editorState,
				gitMessageEditorState = gitMessageEditorState,
				manPageState = manPageState,
				isPreparingLevel = isPreparingLevel,
				repo = repo,
				paneLayout = paneLayout,
			),
		)
	}
}
