package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

/**
 * Callback for picking a level from the levels pane. It holds the shared state holders so that a
 * selection can reload everything the level depends on through loadLevel.
 */
private class LevelSelectHandler(
	private val levels: List<Level>,
	private val scope: CoroutineScope,
	private val runtime: GitRepositoryRuntime,
	private val screenHeightDp: Int,
	private val levelLoadRequestId: MutableState<Int>,
	private val currentLevelIndex: MutableState<Int>,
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
) : (Int) -> Unit {
	override fun invoke(
		index: Int,
	) {
		// Selecting a level from the pane always passes showEntryPenalty = true, so this path
		// differs from other loads of the same level. The index is passed through unchanged, so
		// any range check happens inside loadLevel.
		loadLevel(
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
			targetIndex = index,
			showEntryPenalty = true,
		)
	}
}
