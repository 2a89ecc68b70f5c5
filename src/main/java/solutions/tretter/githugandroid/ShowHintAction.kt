package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Shows the next hint of the current level and moves the hint cursor forward.
 */
private class ShowHintAction(
	private val currentLevel: Level,
	private val showExerciseDescriptionHint: MutableState<Boolean>,
	private val showHelpOverlay: MutableState<Boolean>,
	private val hintIndex: MutableState<Int>,
	private val visibleHint: MutableState<String?>,
	private val activeExerciseDetail: MutableState<ExerciseDetailPanel?>,
	private val output: MutableState<List<String>>,
	private val levels: List<Level>,
	private val screenHeightDp: Int,
	private val scope: CoroutineScope,
	private val paneLayout: MutableState<PaneLayout>,
	private val paneLayoutStore: PaneLayoutStore,
) : () -> Unit {
	override fun invoke() {
		showExerciseDescriptionHint.writeShowExerciseDescriptionHint(false)
		showHelpOverlay.writeShowHelpOverlay(false)
		// Past the last hint, getOrNull returns null and the fixed message is shown instead.
		visibleHint.writeVisibleHint(currentLevel.hints.getOrNull(hintIndex.readHintIndex()) ?: "No more hints for this level.")
		activeExerciseDetail.writeActiveExerciseDetail(ExerciseDetailPanel.HINT)
		// The index is capped at hints.size, which keeps it on the "no more hints" slot. For
		// example, with 2 hints the index goes 0, 1, 2, 2, and it never grows without bound.
		hintIndex.writeHintIndex((hintIndex.readHintIndex() + 1).coerceAtMost(currentLevel.hints.size))
		// Recomputed after the hint text is written, so the layout accounts for the new hint.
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
