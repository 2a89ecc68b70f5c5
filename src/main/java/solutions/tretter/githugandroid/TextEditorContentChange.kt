/*
 * Pushes each text editor content edit into shared state by copying the captured snapshot with the
 * new content.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

internal class TextEditorContentChange(
    private val state: TextEditorState,
    private val editorStateState: MutableState<TextEditorState?>,
) : (String) -> Unit {
    override fun invoke(content: String) {
        editorStateState.value = state.copy(content = content)
    }
}
