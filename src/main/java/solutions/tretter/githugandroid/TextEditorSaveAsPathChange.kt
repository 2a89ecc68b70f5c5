package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

/**
 * Writes a new save-as path back into the shared editor state, keeping every other field of the
 * captured snapshot.
 */
internal class TextEditorSaveAsPathChange(
    private val state: TextEditorState,
    private val editorStateState: MutableState<TextEditorState?>,
) : (String) -> Unit {
    /**
     * Builds from the captured state, so any content edit made since capture is dropped.
     */
    override fun invoke(saveAsPath: String) {
        // An empty path is stored as given; nothing here checks it.
        editorStateState.value = state.copy(saveAsPath = saveAsPath)
    }
}
