/*
 * Pushes each content edit of the git message editor into shared state.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

internal class GitMessageContentChange(
    private val state: GitMessageEditorState,
    private val gitMessageEditorStateState: MutableState<GitMessageEditorState?>,
) : (String) -> Unit {
    override fun invoke(content: String) {
        // Copies the captured snapshot rather than the current value, so every other field comes
        // from that snapshot.
        gitMessageEditorStateState.value = state.copy(content = content)
    }
}
