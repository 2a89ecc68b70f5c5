package solutions.tretter.githugandroid

/** Outcome of a finished git execution or of opening its next editor. */
internal data class GitEditorExecutionResult(
    val repo: RepoState,
    val outputLines: List<String>,
    val nextEditor: GitEditorContinuation? = null
)
