/*
 * Wraps a pane id and delta in a MovePaneLayout transform and hands it to updatePaneLayout.
 */
package solutions.tretter.githugandroid

internal class MovePaneHandler(
    private val updatePaneLayout: ((PaneLayout) -> PaneLayout) -> Unit
) : (PaneId, Int) -> Unit {
    override fun invoke(paneId: PaneId, delta: Int) {
        updatePaneLayout(
            MovePaneLayout(paneId, delta)
        )
    }
}
