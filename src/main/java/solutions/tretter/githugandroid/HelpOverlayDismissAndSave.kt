/*
 * Hides the help overlay at once, then saves the show-on-start choice to the progress store.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HelpOverlayDismissAndSave(
    private val scope: CoroutineScope,
    private val showHelpOverlay: MutableState<Boolean>,
    private val gameProgressStore: GameProgressStore,
    private val showHelpOnStart: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHelpOverlay.value = false
        // Saving runs in the scope, so invoke returns before it finishes, and the flag is read
        // when the coroutine runs.
        scope.launch {
            gameProgressStore.saveShowHelpOnStart(showHelpOnStart.value)
        }
    }
}
