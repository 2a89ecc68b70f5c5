package solutions.tretter.githugandroid

/**
 * Shows the next hint of the current level and moves the hint cursor forward.
 */
internal class ShowHintAction(
	private val currentLevel: Level,
	private val onDismissDescriptionHint: () -> Unit,
	private val onCloseHelp: () -> Unit,
	private val hintIndex: Int,
	private val onVisibleHintChange: (String?) -> Unit,
	private val onDetailPanelChange: (ExerciseDetailPanel?) -> Unit,
	private val onHintIndexChange: (Int) -> Unit,
) : () -> Unit {
	override fun invoke() {
		onDismissDescriptionHint()
		onCloseHelp()
		// Past the last hint, getOrNull returns null and the fixed message is shown instead.
		onVisibleHintChange(currentLevel.hints.getOrNull(hintIndex) ?: "No more hints for this level.")
		// The pane weights are recomputed with the panel change, after the hint text is written,
		// so the layout accounts for the new hint.
		onDetailPanelChange(ExerciseDetailPanel.HINT)
		// The index is capped at hints.size, which keeps it on the "no more hints" slot. For
		// example, with 2 hints the index goes 0, 1, 2, 2, and it never grows without bound.
		onHintIndexChange((hintIndex + 1).coerceAtMost(currentLevel.hints.size))
	}
}
