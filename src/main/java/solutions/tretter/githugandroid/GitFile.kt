/*
 * Models one file's working content, staged content, and its staging, tracking and deletion flags.
 */
package solutions.tretter.githugandroid

data class GitFile(
    val name: String,
    val content: String = "",
    val staged: Boolean = false,
    val tracked: Boolean = false,
    val deleted: Boolean = false,
    val stagedContent: String? = null
)
