package solutions.tretter.githugandroid

import kotlin.collections.plus

/**
 * Cancels the file editor: logs a line to the terminal output and discards the edit.
 */
internal class EditorCloseLambda(
    private val outputState: androidx.compose.runtime.MutableState<List<String>>,
    private val editorStateState: androidx.compose.runtime.MutableState<TextEditorState?>,
) : Function0<Unit> {
    /**
     * The message is appended before the state is cleared, so both writes happen in one call.
     * Nothing is written to the repository.
     */
    override fun invoke() {
        outputState.value = outputState.value + "Editor closed without saving"
        editorStateState.value = null
    }
}
