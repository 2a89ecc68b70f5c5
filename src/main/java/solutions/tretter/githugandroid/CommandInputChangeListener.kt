/*
 * Filters keyboard text changes before they reach the shared command input. A newline is stripped
 * and shows the terminal hint. While the input is empty, text matching the remembered echo is
 * ignored. Other non-empty text clears the echo and hides the hints and help overlay.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Receives IME input changes and ignores an exact echo of the suppressed text while the input is empty. */
internal class CommandInputChangeListener(
    private val suppressedImeEcho: MutableState<String?>,
    private val commandInput: MutableState<TextFieldValue>,
    private val showTerminalInputHint: MutableState<Boolean>,
    private val showExerciseDescriptionHint: MutableState<Boolean>,
    private val showHelpOverlay: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override fun invoke(newValue: TextFieldValue) {
        val incoming = newValue.text
        // Enter is removed, not stored: "ls\n" becomes "ls".
        if (incoming.contains('\n')) {
            commandInput.value = newValue.copy(text = incoming.replace("\n", ""))
            suppressedImeEcho.value = null
            showTerminalInputHint.value = true
            showExerciseDescriptionHint.value = false
            showHelpOverlay.value = false
            return
        }
        val suppressedText = suppressedImeEcho.value
        if (suppressedText != null && commandInput.value.text.isEmpty()) {
            val suppressedTrimmed = suppressedText.trim()
            // A suppressed " ls " also swallows "ls"; blank suppressed text only matches itself.
            val isExactEcho = newValue.text == suppressedText || (suppressedTrimmed.isNotEmpty() && newValue.text == suppressedTrimmed)
            if (isExactEcho) return
        }
        // An empty update ends the suppression and leaves the input unchanged.
        if (incoming.isEmpty() && !suppressedText.isNullOrEmpty() && commandInput.value.text.isEmpty()) {
            suppressedImeEcho.value = null
            return
        }
        // During composition with the hint shown, the incoming text becomes the echo to compare
        // later.
        if (commandInput.value.composition != null && showTerminalInputHint.value) {
            suppressedImeEcho.value = incoming
            commandInput.value = newValue
            return
        }
        // If every echo character appears in incoming text at least as long, it counts as a replay
        // and the input is cleared.
        if (
            showTerminalInputHint.value &&
            !suppressedText.isNullOrEmpty() &&
            incoming.isNotEmpty() &&
            suppressedText.length <= incoming.length &&
            suppressedText.all { char -> char in incoming }
        ) {
            suppressedImeEcho.value = null
            commandInput.value = TextFieldValue("")
            return
        }
        suppressedImeEcho.value = null
        // Emptying the input leaves the hints unchanged.
        if (newValue.text.isNotEmpty()) {
            showTerminalInputHint.value = false
            showExerciseDescriptionHint.value = false
            showHelpOverlay.value = false
        }
        commandInput.value = newValue
    }
}
