package solutions.tretter.githugandroid

/**
 * Selects which detail pane an exercise shows.
 */
internal enum class ExerciseDetailPanel {
    HINT,
    SUGGESTIONS,
}
