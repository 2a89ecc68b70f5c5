/*
 * Discards the text editor: appends a closing notice to the shared output list, then sets the
 * editor state to null.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

internal class TextEditorCloseAction(
    private val outputState: MutableState<List<String>>,
    private val editorStateState: MutableState<TextEditorState?>,
) : () -> Unit {
    override fun invoke() {
        outputState.value = outputState.value + "Editor closed without saving"
        editorStateState.value = null
    }
}
