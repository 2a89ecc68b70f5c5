package solutions.tretter.githugandroid

/** Outcome of a finished git execution or of opening its next editor. */
data class GitEditorExecutionResult(
    val repo: RepoState,
    val outputLines: List<String>,
    val nextEditor: GitEditorContinuation? = null
)
