package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Pane-move callback; the layout change and its persistence are delegated to updatePaneLayout with
 * a MovePaneLayout transform.
 */
internal class MovePaneHandler(
    private val scope: CoroutineScope,
    private val paneLayoutState: MutableState<PaneLayout>,
    private val paneLayoutStore: PaneLayoutStore
) : (PaneId, Int) -> Unit {
    override fun invoke(paneId: PaneId, delta: Int) {
        updatePaneLayout(
            scope,
            paneLayoutState,
            paneLayoutStore,
            MovePaneLayout(paneId, delta)
        )
    }
}
