package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Toggles the suggestions panel. The help overlay and the description hint are closed first, so
 * only one overlay is open at a time.
 */
private class ShowSuggestionsAction(
	private val showExerciseDescriptionHint: MutableState<Boolean>,
	private val showHelpOverlay: MutableState<Boolean>,
	private val activeExerciseDetail: MutableState<ExerciseDetailPanel?>,
	private val visibleHint: MutableState<String?>,
	private val output: MutableState<List<String>>,
	private val currentLevel: Level,
	private val levels: List<Level>,
	private val screenHeightDp: Int,
	private val scope: CoroutineScope,
	private val paneLayout: MutableState<PaneLayout>,
	private val paneLayoutStore: PaneLayoutStore,
) : () -> Unit {
	override fun invoke() {
		showExerciseDescriptionHint.writeShowExerciseDescriptionHint(false)
		showHelpOverlay.writeShowHelpOverlay(false)
		// Toggle: if suggestions are already shown, the detail panel closes (null). Otherwise
		// suggestions replace whatever panel was active.
		activeExerciseDetail.writeActiveExerciseDetail(
			if (activeExerciseDetail.readActiveExerciseDetail() == ExerciseDetailPanel.SUGGESTIONS) {
				null
			} else {
				ExerciseDetailPanel.SUGGESTIONS
			},
		)
		// Opening the suggestions replaces any visible hint.
		if (activeExerciseDetail.readActiveExerciseDetail() == ExerciseDetailPanel.SUGGESTIONS) {
			visibleHint.writeVisibleHint(null)
		}
		// The pane weights are recomputed after the detail panel and hint are settled, because the
		// recommended layout depends on both of them.
		applyRecommendedPaneWeights(
			output = output,
			currentLevel = currentLevel,
			levels = levels,
			screenHeightDp = screenHeightDp,
			activeExerciseDetail = activeExerciseDetail,
			visibleHint = visibleHint,
			scope = scope,
			paneLayout = paneLayout,
			paneLayoutStore = paneLayoutStore,
			false,
		)
	}
}
