/*
 * Wraps a pane id in a ToggleCollapsedPane transform and hands it to updatePaneLayout.
 */
package solutions.tretter.githugandroid

internal class TogglePaneCollapse(
    private val updatePaneLayout: ((PaneLayout) -> PaneLayout) -> Unit
) : (PaneId) -> Unit {
    override fun invoke(paneId: PaneId) {
        updatePaneLayout(
            ToggleCollapsedPane(paneId)
        )
    }
}
