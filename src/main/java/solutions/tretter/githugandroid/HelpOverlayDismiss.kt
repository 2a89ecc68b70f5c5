/*
 * Callable that hides the help overlay by setting the shared Compose flag to false.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

internal class HelpOverlayDismiss(
    private val showHelpOverlay: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showHelpOverlay.value = false
    }
}
