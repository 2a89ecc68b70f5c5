package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

private class MoveCursorLeftAction(private val commandInput: MutableState<TextFieldValue>) : () -> Unit {
    override fun invoke() {
        // A delta of -1 asks moveCursor to step the cursor one position to the left.
        moveCursor(commandInput, -1)
    }
}
