package solutions.tretter.githugandroid

/** Describes pane order, collapse state, and the per-pane height weights. */
data class PaneLayout(
    val order: List<PaneId>,
    val collapsed: Set<PaneId>,
    val weights: Map<PaneId, Float>,
)
