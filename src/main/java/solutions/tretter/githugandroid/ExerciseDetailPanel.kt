/*
 * Lists the two panel choices, hint and command suggestions.
 */
package solutions.tretter.githugandroid

enum class ExerciseDetailPanel {
    HINT,
    SUGGESTIONS,
}
