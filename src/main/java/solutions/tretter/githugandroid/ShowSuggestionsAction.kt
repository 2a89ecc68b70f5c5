/*
 * Toggles the suggestions detail panel, after first dismissing the description hint and closing
 * help.
 */
package solutions.tretter.githugandroid

internal class ShowSuggestionsAction(
	private val onDismissDescriptionHint: () -> Unit,
	private val onCloseHelp: () -> Unit,
	private val activeExerciseDetail: ExerciseDetailPanel?,
	private val onVisibleHintChange: (String?) -> Unit,
	private val onDetailPanelChange: (ExerciseDetailPanel?) -> Unit,
) : () -> Unit {
	override fun invoke() {
		onDismissDescriptionHint()
		onCloseHelp()
		// If suggestions are already showing, the result is null, which closes the panel; any
		// other panel, or none, switches to suggestions.
		val panel =
			if (activeExerciseDetail == ExerciseDetailPanel.SUGGESTIONS) {
				null
			} else {
				ExerciseDetailPanel.SUGGESTIONS
			}
		// Opening the suggestions replaces any visible hint.
		if (panel == ExerciseDetailPanel.SUGGESTIONS) {
			onVisibleHintChange(null)
		}
		// When the panel is toggled off with null, the visible hint is left as it was.
		onDetailPanelChange(panel)
	}
}
