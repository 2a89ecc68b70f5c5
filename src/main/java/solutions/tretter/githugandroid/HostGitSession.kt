/*
 * Module-internal holder for the Process backing a host git session.
 */
package solutions.tretter.githugandroid

internal data class HostGitSession(
    val process: Process,
)
