package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

/** Hides the terminal input hint and the help overlay. */
private class ClearOverlayHints(
    private val showTerminalInputHint: MutableState<Boolean>,
    private val showHelpOverlay: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Both flags are cleared on every call, whatever their current values. This leaves the
     * exercise description hint unchanged.
     */
    override fun invoke() {
        setShowTerminalInputHint(showTerminalInputHint, false)
        setShowHelpOverlay(showHelpOverlay, false)
    }
}
