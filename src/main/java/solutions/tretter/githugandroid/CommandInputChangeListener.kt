package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/** Receives IME input changes and ignores an exact echo of the suppressed text while the input is empty. */
private class CommandInputChangeListener(
    private val suppressedImeEcho: MutableState<String?>,
    private val commandInput: MutableState<TextFieldValue>,
    private val showTerminalInputHint: MutableState<Boolean>,
    private val showExerciseDescriptionHint: MutableState<Boolean>,
    private val showHelpOverlay: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override fun invoke(it: TextFieldValue) {
        val suppressedText = suppressedImeEchoOf(suppressedImeEcho)
        // Echo filtering applies only while the field is empty. Once the user has typed anything,
        // every change is accepted.
        if (suppressedText != null && commandInputOf(commandInput).text.isEmpty()) {
            val suppressedTrimmed = suppressedText.trim()
            // The trimmed form counts only when it is non-empty. Otherwise a whitespace-only
            // suppressed text would swallow an empty update.
            val isExactEcho = it.text == suppressedText || (suppressedTrimmed.isNotEmpty() && it.text == suppressedTrimmed)
            if (isExactEcho) return
        }
        // The first non-echo change ends suppression, so later identical text is accepted.
        setSuppressedImeEcho(suppressedImeEcho, null)
        // Edits that leave the field empty keep the hints and overlay as they are.
        if (it.text.isNotEmpty()) {
            setShowTerminalInputHint(showTerminalInputHint, false)
            setShowExerciseDescriptionHint(showExerciseDescriptionHint, false)
            setShowHelpOverlay(showHelpOverlay, false)
        }
        setCommandInput(commandInput, it)
    }
}
