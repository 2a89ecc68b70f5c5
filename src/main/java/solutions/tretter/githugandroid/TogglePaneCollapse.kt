package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Collapse-toggle callback; passes a ToggleCollapsedPane transform to updatePaneLayout, which
 * applies it and persists through the store.
 */
internal class TogglePaneCollapse(
    private val scope: CoroutineScope,
    private val paneLayoutState: MutableState<PaneLayout>,
    private val paneLayoutStore: PaneLayoutStore
) : (PaneId) -> Unit {
    override fun invoke(paneId: PaneId) {
        updatePaneLayout(
            scope,
            paneLayoutState,
            paneLayoutStore,
            ToggleCollapsedPane(paneId)
        )
    }
}
