/*
 * Pairs a numeric session id with a command string.
 */
package solutions.tretter.githugandroid

data class NativeGitSession(
    val id: Int,
    val command: String,
)
