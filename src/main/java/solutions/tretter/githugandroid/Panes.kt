/*
 * Stacks the panes vertically in the order given by `paneLayout.order`. A pane whose id is in
 * `paneLayout.collapsed` is drawn as a header-only card; every other pane is drawn as a full card
 * that holds one of the four caller-supplied content slots. The header buttons never change the
 * layout themselves. They report moves as -1 or +1 through `onMovePane` and collapse toggles
 * through `onTogglePane`, so the caller owns the layout and must pass in a new `PaneLayout` before
 * any change appears. With `diagnosticSkinEnabled`, each pane gets its own tints and a diagonal
 * stripe overlay instead of the shared panel colors.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The move arrows are enabled by position. With four panes, index 0 gets only the down arrow,
 * index 3 gets only the up arrow, and a lone pane gets neither.
 */
@Composable
fun PaneWorkspace(
    modifier: Modifier = Modifier,
    paneLayout: PaneLayout,
    diagnosticSkinEnabled: Boolean = false,
    onMovePane: (PaneId, Int) -> Unit,
    onTogglePane: (PaneId) -> Unit,
    levelsContent: @Composable () -> Unit,
    visualContent: @Composable () -> Unit,
    exerciseContent: @Composable () -> Unit,
    terminalContent: @Composable () -> Unit
) {
    // The zero spacing puts the cards edge to edge, and `wrapContentHeight` lets the column grow
    // to the sum of the pane heights.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        paneLayout.order.forEachIndexed { index, paneId ->
            if (paneId in paneLayout.collapsed) {
                // A collapsed pane receives no content lambda, so its slot is not composed at all
                // until the pane is expanded again.
                CollapsedPaneCard(
                    paneId = paneId,
                    diagnosticSkinEnabled = diagnosticSkinEnabled,
                    canMoveUp = index > 0,
                    canMoveDown = index < paneLayout.order.lastIndex,
                    onMoveUp = { onMovePane(paneId, -1) },
                    onMoveDown = { onMovePane(paneId, 1) },
                    onToggleCollapse = { onTogglePane(paneId) }
                )
            } else {
                // The -1 and +1 offsets mean one step toward the start or the end of `order`; the
                // caller decides how that offset is applied.
                PaneCard(
                    paneId = paneId,
                    diagnosticSkinEnabled = diagnosticSkinEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    canMoveUp = index > 0,
                    canMoveDown = index < paneLayout.order.lastIndex,
                    onMoveUp = { onMovePane(paneId, -1) },
                    onMoveDown = { onMovePane(paneId, 1) },
                    onToggleCollapse = { onTogglePane(paneId) }
                ) {
                    // Each pane id selects exactly one content slot, so the content follows its
                    // pane when the order changes.
                    when (paneId) {
                        PaneId.LEVELS -> levelsContent()
                        PaneId.VISUAL -> visualContent()
                        PaneId.EXERCISE -> exerciseContent()
                        PaneId.TERMINAL -> terminalContent()
                    }
                }
            }
        }
    }
}

/**
 * Draws a header above a padded content box. With the skin on, the column paints the base tint
 * plus stripes and the content box paints the content tint plus its own stripes on top, so the
 * body shows a second stripe layer.
 */
@Composable
private fun PaneCard(
    paneId: PaneId,
    diagnosticSkinEnabled: Boolean,
    modifier: Modifier = Modifier,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onToggleCollapse: () -> Unit,
    content: @Composable () -> Unit
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (diagnosticSkinEnabled) paneDiagnosticBase(paneId) else PanelSecondary)
    ) {
        // With the skin off, this modifier leaves the chain unchanged, so the card's
        // `PanelSecondary` container shows through.
        Column(modifier = Modifier.fillMaxWidth().wrapContentHeight().diagnosticPaneBackground(diagnosticSkinEnabled, paneId, paneDiagnosticBase(paneId))) {
            PaneHeader(
                paneId = paneId,
                diagnosticSkinEnabled = diagnosticSkinEnabled,
                collapsed = false,
                canMoveUp = canMoveUp,
                canMoveDown = canMoveDown,
                onMoveUp = onMoveUp,
                onMoveDown = onMoveDown,
                onToggleCollapse = onToggleCollapse
            )
            // The padding comes after the background in the chain, so the tinted area also covers
            // the padding around the content.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .diagnosticPaneBackground(diagnosticSkinEnabled, paneId, paneDiagnosticContent(paneId))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                content()
            }
        }
    }
}

/**
 * Uses the same shape and container colors as `PaneCard`, so toggling a pane keeps its outline;
 * only the header is shown, with `collapsed = true`.
 */
@Composable
private fun CollapsedPaneCard(
    paneId: PaneId,
    diagnosticSkinEnabled: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onToggleCollapse: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (diagnosticSkinEnabled) paneDiagnosticBase(paneId) else PanelSecondary)
    ) {
        PaneHeader(
            paneId = paneId,
            diagnosticSkinEnabled = diagnosticSkinEnabled,
            collapsed = true,
            canMoveUp = canMoveUp,
            canMoveDown = canMoveDown,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            onToggleCollapse = onToggleCollapse
        )
    }
}

@Composable
private fun PaneHeader(
    paneId: PaneId,
    diagnosticSkinEnabled: Boolean,
    collapsed: Boolean,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onToggleCollapse: () -> Unit
) {
    // Four header colors are possible: with the skin on, the per-pane collapsed or header tint;
    // with it off, `PanelTertiary` when collapsed and `PanelPrimary` when expanded. The stripes
    // come after the background and before the padding, so they span the whole header.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (diagnosticSkinEnabled) {
                    if (collapsed) paneDiagnosticCollapsed(paneId) else paneDiagnosticHeader(paneId)
                } else {
                    if (collapsed) PanelTertiary else PanelPrimary
                }
            )
            .diagnosticPanePattern(diagnosticSkinEnabled, paneId)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = paneId.title,
            color = TextPrimary,
            fontWeight = FontWeight.Bold
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The collapse toggle is always enabled; only the arrows depend on the pane's
            // position.
            HeaderActionButton(
                label = if (collapsed) "Expand" else "Collapse",
                enabled = true,
                onClick = onToggleCollapse
            )
            HeaderActionButton(
                label = "↑",
                enabled = canMoveUp,
                onClick = onMoveUp
            )
            HeaderActionButton(
                label = "↓",
                enabled = canMoveDown,
                onClick = onMoveDown
            )
        }
    }
}

/**
 * Used as the card container color and, with the skin on, as the background of the expanded card's
 * column.
 */
private fun paneDiagnosticBase(paneId: PaneId): Color = when (paneId) {
    PaneId.LEVELS -> Color(0xFF4A3A12)
    PaneId.VISUAL -> Color(0xFF173F2A)
    PaneId.EXERCISE -> Color(0xFF17345C)
    PaneId.TERMINAL -> Color(0xFF4A1B1B)
}

private fun paneDiagnosticContent(paneId: PaneId): Color = when (paneId) {
    PaneId.LEVELS -> Color(0xFF654F16)
    PaneId.VISUAL -> Color(0xFF1C5739)
    PaneId.EXERCISE -> Color(0xFF1C477B)
    PaneId.TERMINAL -> Color(0xFF612424)
}

private fun paneDiagnosticHeader(paneId: PaneId): Color = when (paneId) {
    PaneId.LEVELS -> Color(0xFF372B0D)
    PaneId.VISUAL -> Color(0xFF102F20)
    PaneId.EXERCISE -> Color(0xFF0F2748)
    PaneId.TERMINAL -> Color(0xFF351313)
}

/**
 * Reuses the content tint, so a collapsed header has the same color as an expanded pane's body.
 */
private fun paneDiagnosticCollapsed(paneId: PaneId): Color = paneDiagnosticContent(paneId)

/**
 * When enabled, paints the solid color first and then stripes over it; otherwise it returns the
 * receiver unchanged.
 */
private fun Modifier.diagnosticPaneBackground(
    enabled: Boolean,
    paneId: PaneId,
    color: Color
): Modifier = if (enabled) {
    background(color).diagnosticPanePattern(true, paneId)
} else {
    this
}

private fun Modifier.diagnosticPanePattern(
    enabled: Boolean,
    paneId: PaneId
): Modifier = if (enabled) {
    paneDiagnosticPattern(paneId)
} else {
    this
}

// Draws diagonal stripes across the whole area behind the content.
private fun Modifier.paneDiagnosticPattern(paneId: PaneId): Modifier = drawBehind {
    // The stripe colors are partly transparent, so the tint beneath shows between and through the
    // lines.
    val lineColor = when (paneId) {
        PaneId.LEVELS -> Color(0x66FFE082)
        PaneId.VISUAL -> Color(0x667CFFB1)
        PaneId.EXERCISE -> Color(0x6684C5FF)
        PaneId.TERMINAL -> Color(0x66FF9A9A)
    }
    // `toPx` converts at the current density, so stroke and spacing keep the same visual size on
    // every screen.
    val strokeWidth = 2.dp.toPx()
    val spacing = 34.dp.toPx()
    // Each line runs 45° from (x, height) up to (x + height, 0). Starting at -height puts the
    // first line's top end at the top-left corner. For example, with a 100 by 40 px area at
    // density 1 (spacing 34), x takes -40, -6, 28, 62 and 96, giving five lines; the last ends at
    // (136, 0), past the right edge.
    var x = -size.height
    while (x < size.width) {
        drawLine(
            color = lineColor,
            start = Offset(x, size.height),
            end = Offset(x + size.height, 0f),
            strokeWidth = strokeWidth
        )
        x += spacing
    }
}

/**
 * Shared compact header button: zero vertical padding and 11 sp text keep the header short. When
 * disabled, it ignores clicks and draws its label in `TextMuted` instead of `Accent`.
 */
@Composable
internal fun HeaderActionButton(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp),
        colors = ButtonDefaults.textButtonColors(
            contentColor = Accent,
            disabledContentColor = TextMuted
        )
    ) {
        Text(text = label, fontSize = 11.sp)
    }
}
