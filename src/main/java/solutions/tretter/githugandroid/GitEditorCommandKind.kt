/*
 * Three constants naming the kinds of git editor command content.
 */
package solutions.tretter.githugandroid

enum class GitEditorCommandKind {
    COMMIT_MESSAGE,
    REBASE_TODO,
    TAG_MESSAGE,
}
