/*
 * Pairs a named predicate over RepoState with its failure message.
 */
package solutions.tretter.githugandroid

data class LevelSetupCheck(
    val name: String,
    val failureMessage: String,
    val predicate: (RepoState) -> Boolean,
)
