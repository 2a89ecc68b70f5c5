/*
 * Layout transform that toggles one pane in a mutable copy of the collapsed set: a failed add
 * means the pane was present, so it is removed.
 */
package solutions.tretter.githugandroid

internal class ToggleCollapsedPane(
    private val paneId: PaneId
) : (PaneLayout) -> PaneLayout {
    override fun invoke(layout: PaneLayout): PaneLayout {
        val updated = layout.collapsed.toMutableSet()
        if (!updated.add(paneId)) {
            updated.remove(paneId)
        }
        return layout.copy(collapsed = updated)
    }
}
