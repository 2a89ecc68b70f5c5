/*
 * Reports a session's id, running flag, nullable exit code and output lines.
 */
package solutions.tretter.githugandroid

data class GitSessionResult(
    val sessionId: Int,
    val running: Boolean,
    val exitCode: Int?,
    val outputLines: List<String>,
)
