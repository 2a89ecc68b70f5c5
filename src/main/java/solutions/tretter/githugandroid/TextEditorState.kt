/*
 * Immutable editor fields; data class supplies equality and copy() for updates.
 */
package solutions.tretter.githugandroid

internal data class TextEditorState(
    val editor: String,
    val originalCommand: String,
    val path: String,
    val content: String,
    val saveAsPath: String,
)
