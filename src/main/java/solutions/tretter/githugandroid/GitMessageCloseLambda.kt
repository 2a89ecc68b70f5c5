package solutions.tretter.githugandroid

import kotlin.collections.plus

/**
 * Cancels the git message editor: notes the cancellation in the terminal output and discards the
 * message.
 */
internal class GitMessageCloseLambda(
    private val outputState: androidx.compose.runtime.MutableState<List<String>>,
    private val gitMessageEditorStateState: androidx.compose.runtime.MutableState<GitMessageEditorState?>,
) : Function0<Unit> {
    /**
     * The output line is appended before the editor state is cleared. The message is not saved
     * anywhere.
     */
    override fun invoke() {
        outputState.value = outputState.value + "Git editor closed without saving"
        gitMessageEditorStateState.value = null
    }
}
