/*
 * Pairs an editor invocation with the message text being edited.
 */
package solutions.tretter.githugandroid

data class GitMessageEditorState(
    val invocation: GitEditorInvocation,
    val content: String,
)
