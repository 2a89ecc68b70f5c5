/*
 * Discards the git message editor: appends a closing notice to the shared output list, then sets
 * the editor state to null.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

internal class GitMessageCloseAction(
    private val outputState: MutableState<List<String>>,
    private val gitMessageEditorStateState: MutableState<GitMessageEditorState?>,
) : () -> Unit {
    override fun invoke() {
        outputState.value = outputState.value + "Git editor closed without saving"
        gitMessageEditorStateState.value = null
    }
}
