/*
 * Holds an editor, a path that may be null, and a command as one value.
 */
package solutions.tretter.githugandroid

data class VisualEditorInvocation(
    val editor: String,
    val path: String?,
    val command: String
)
