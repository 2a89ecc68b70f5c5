/*
 * Default layout: exercise first, nothing collapsed, terminal with the largest relative weight.
 */
package solutions.tretter.githugandroid

internal fun defaultPaneLayout(): PaneLayout = PaneLayout(
    order = listOf(PaneId.EXERCISE, PaneId.TERMINAL, PaneId.VISUAL, PaneId.LEVELS),
    collapsed = emptySet(),
    weights = mapOf(
        PaneId.EXERCISE to 3f,
        PaneId.TERMINAL to 6f,
        PaneId.VISUAL to 2f,
        PaneId.LEVELS to 1f,
    ),
)
