package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

/**
 * Writes edited text back into the shared editor state, keeping every other field of the snapshot.
 */
internal class TextEditorChangeLambda(
    private val state: TextEditorState,
    private val editorStateState: MutableState<TextEditorState?>,
) : Function1<String, Unit> {
    /**
     * Copies from the captured state, not the current value, so a selection change made since this
     * was built is replaced by that older selection.
     */
    override fun invoke(it: String) {
        editorStateState.value = state.copy(content = it)
    }
}
