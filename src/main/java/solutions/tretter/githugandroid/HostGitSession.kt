package solutions.tretter.githugandroid

/**
 * Wraps the running process owned by one session.
 */
private data class HostGitSession(
    val process: Process,
)
