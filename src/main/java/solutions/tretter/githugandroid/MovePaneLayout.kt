/*
 * Layout transform that delegates to movePane with the stored pane id and delta.
 */
package solutions.tretter.githugandroid

internal class MovePaneLayout(
    private val paneId: PaneId,
    private val delta: Int
) : (PaneLayout) -> PaneLayout {
    override fun invoke(layout: PaneLayout): PaneLayout {
        return movePane(layout, paneId, delta)
    }
}
