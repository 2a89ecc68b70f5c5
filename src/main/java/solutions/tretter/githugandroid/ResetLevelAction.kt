package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import kotlinx.coroutines.CoroutineScope

/**
 * Action that resets the current level. It closes the description hint and the help overlay first,
 * then passes everything to resetCurrentLevel. That call receives the progress store and the
 * completed set as well as the per-level input, history, hint, editor and layout state, so the
 * reset goes beyond the repository.
 */
private class ResetLevelAction(
	private val showExerciseDescriptionHint: MutableState<Boolean>,
	private val showHelpOverlay: MutableState<Boolean>,
	private val currentLevel: Level,
	private val scope: CoroutineScope,
	private val runtime: GitRepositoryRuntime,
	private val completedLevels: MutableState<Set<String>>,
	private val gameProgressStore: GameProgressStore,
	private val repo: MutableState<RepoState>,
	private val commandInput: MutableState<TextFieldValue>,
	private val inputFieldVersion: MutableState<Int>,
	private val suppressedImeEcho: MutableState<String?>,
	private val output: MutableState<List<String>>,
	private val hintIndex: MutableState<Int>,
	private val activeExerciseDetail: MutableState<ExerciseDetailPanel?>,
	private val visibleHint: MutableState<String?>,
	private val historyIndex: MutableState<Int>,
	private val historyDraft: MutableState<String>,
	private val editorState: MutableState<TextEditorState?>,
	private val gitMessageEditorState: MutableState<GitMessageEditorState?>,
	private val manPageState: MutableState<ManPageState?>,
	private val levels: List<Level>,
	private val screenHeightDp: Int,
	private val paneLayout: MutableState<PaneLayout>,
	private val paneLayoutStore: PaneLayoutStore,
) : () -> Unit {
	override fun invoke() {
		showExerciseDescriptionHint.writeShowExerciseDescriptionHint(false)
		showHelpOverlay.writeShowHelpOverlay(false)
		// This call is placed after both overlays are closed, so they are already hidden when the
		// reset runs. The reset gets its own scope, runtime and stores; this action holds no state
		// of its own.
		resetCurrentLevel(
			currentLevel = currentLevel,
			scope = scope,
			runtime = runtime,
			completedLevels = completedLevels,
			gameProgressStore = gameProgressStore,
			repo = repo,
			commandInput = commandInput,
			inputFieldVersion = inputFieldVersion,
			suppressedImeEcho = suppressedImeEcho,
			output = output,
			hintIndex = hintIndex,
			activeExerciseDetail = activeExerciseDetail,
			visibleHint = visibleHint,
			historyIndex = historyIndex,
			historyDraft = historyDraft,
			editorState = editorState,
			gitMessageEditorState = gitMessageEditorState,
			manPageState = manPageState,
			levels = levels,
			screenHeightDp = screenHeightDp,
			paneLayout = paneLayout,
			paneLayoutStore = paneLayoutStore,
		)
	}
}
