package solutions.tretter.githugandroid

/** Waiting git command plus the exact editor owned by that command. */
data class GitEditorContinuation(
    val invocation: GitEditorInvocation,
    val content: String
)
