package solutions.tretter.githugandroid

internal data class GitHelpInvocation(
    val topic: String,
    val command: String,
)
