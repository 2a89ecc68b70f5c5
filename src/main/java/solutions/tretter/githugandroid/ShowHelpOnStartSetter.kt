/*
 * Callable that writes a Boolean into the shared show-help-on-start flag, which
 * HelpOverlayDismissAndSave later reads and saves.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

internal class ShowHelpOnStartSetter(
    private val showHelpOnStart: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        showHelpOnStart.value = checked
    }
}
