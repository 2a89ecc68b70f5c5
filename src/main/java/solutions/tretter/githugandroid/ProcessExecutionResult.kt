/*
 * Holds a process's exit code together with its output lines.
 */
package solutions.tretter.githugandroid

data class ProcessExecutionResult(
    val exitCode: Int,
    val outputLines: List<String>,
)
