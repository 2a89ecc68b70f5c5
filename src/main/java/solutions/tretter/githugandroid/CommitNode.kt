/*
 * Holds one commit's id, message, optional author time in seconds, and parent count.
 */
package solutions.tretter.githugandroid

data class CommitNode(
    val id: String,
    val message: String,
    val authorTimestampSeconds: Long? = null,
    val parentCount: Int = 0,
)
