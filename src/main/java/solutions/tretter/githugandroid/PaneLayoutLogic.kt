/*
 * Pure layout helpers: reorder panes, estimate pane heights in dp from content, turn those heights
 * into weights, and total the workspace height. The height map from recommendedPaneHeights is the
 * input to both recommendedPaneWeights and recommendedWorkspaceHeight. commonPrefix returns the
 * longest shared prefix of a list of strings.
 */
package solutions.tretter.githugandroid

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal fun movePane(layout: PaneLayout, paneId: PaneId, delta: Int): PaneLayout {
    val index = layout.order.indexOf(paneId)
    if (index == -1) return layout
    // The target is clamped, so moving the last of four panes by +1 keeps index 3 and the layout
    // is returned unchanged.
    val target = (index + delta).coerceIn(0, layout.order.lastIndex)
    if (index == target) return layout
    return layout.copy(order = layout.order.toMutableList().apply {
        removeAt(index)
        add(target, paneId)
    })
}

/**
 * Suggested pane heights in dp. Longer descriptions, visible suggestions and hints, and more
 * terminal output receive more height, while the level list grows with the number of levels.
 */
internal fun recommendedPaneHeights(
    level: Level,
    levelCount: Int,
    outputLineCount: Int,
    screenHeightDp: Int,
    suggestionsVisible: Boolean,
    visibleHint: String?,
): Map<PaneId, Int> {
    // Screens under 560 dp are treated as 560 dp when deriving the terminal cap and visual height.
    val availableHeight = screenHeightDp.coerceAtLeast(560)
    val levelsHeight = (56 + levelCount * 44).coerceAtLeast(160)
    // A 100-character description with no suggestions or hint gives 100/42 = 2, plus 2 rows, times
    // 24 = 96, plus 120 = 216.
    val exerciseHeight = (
        120 +
            ((level.description.length / 42).coerceAtLeast(2) + 2) * 24 +
            (if (suggestionsVisible) (level.commandSuggestions.size + 1) * 22 else 0) +
            (visibleHint?.let { (it.length / 42).coerceAtLeast(1) * 22 + 22 } ?: 0)
        ).coerceAtLeast(180)
    val minimumTerminalHeight = 170
    val practicalTerminalCap = 140 + (availableHeight * 0.80f).toInt()
    // Ten output lines give 170 + 240 = 410, limited by 140 plus 80 percent of the available
    // height.
    val terminalHeight = (minimumTerminalHeight + outputLineCount.coerceAtLeast(1) * 24)
        .coerceAtMost(practicalTerminalCap)
    val visualHeight = (availableHeight * 0.24f).toInt().coerceAtLeast(170)
    return mapOf(
        PaneId.EXERCISE to exerciseHeight,
        PaneId.TERMINAL to terminalHeight,
        PaneId.VISUAL to visualHeight,
        PaneId.LEVELS to levelsHeight,
    )
}

internal fun recommendedPaneWeights(heights: Map<PaneId, Int>): Map<PaneId, Float> =
    heights.mapValues { (_, height) -> (height / 180f).coerceAtLeast(0.6f) }

/** Sums the heights of expanded panes plus 18 dp per pane and 44 dp per collapsed pane. */
internal fun recommendedWorkspaceHeight(paneLayout: PaneLayout, recommendedHeights: Map<PaneId, Int>): Dp {
    val visibleHeight = paneLayout.order
        .filterNot(paneLayout.collapsed::contains)
        .sumOf { recommendedHeights[it] ?: 0 }
    // Every pane in order adds 18 dp, collapsed ones included, on top of their 44 dp.
    val dividerHeight = paneLayout.order.size * 18
    val collapsedHeight = paneLayout.collapsed.size * 44
    return (visibleHeight + dividerHeight + collapsedHeight).dp
}

internal fun commonPrefix(values: List<String>): String {
    if (values.isEmpty()) return ""
    var prefix = values.first()
    for (value in values.drop(1)) {
        // For "git status" and "git stash" the prefix shrinks to "git sta"; it stops at the empty
        // string when nothing matches.
        while (!value.startsWith(prefix) && prefix.isNotEmpty()) prefix = prefix.dropLast(1)
    }
    return prefix
}
