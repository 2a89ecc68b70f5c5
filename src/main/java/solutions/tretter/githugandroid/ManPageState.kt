/*
 * Pairs a manual page topic with the text content for it.
 */
package solutions.tretter.githugandroid

data class ManPageState(
    val topic: String,
    val content: String
)
