/*
 * Immutable value that holds a topic string alongside a command string.
 */
package solutions.tretter.githugandroid

data class GitHelpInvocation(
    val topic: String,
    val command: String,
)
