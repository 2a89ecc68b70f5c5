/*
 * Draws the help callouts over the screen with a custom layout modifier that offsets each callout
 * from its anchor rectangle and clamps it inside the overlay.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Explains the controls in two callouts: one above the exercise pane and one above the prompt,
 * each anchored to its bounds when known and placed at the top or bottom of the screen otherwise.
 * The overlay takes no input outside its own controls, so the panes below stay usable. Close
 * hides it without saving; "Got it" also saves the show-on-start choice.
 */
@Composable
internal fun HelpCalloutOverlay(
    showOnStart: Boolean,
    onShowOnStartChange: (Boolean) -> Unit,
    onDismissAndSave: () -> Unit,
    onClose: () -> Unit,
    exerciseBounds: Rect?,
    promptBounds: Rect?,
) {
    // The anchor Rects are used directly as pixel offsets inside this Box, so they must be in the
    // same coordinate space as the overlay for the callouts to line up.
    Box(modifier = Modifier.fillMaxSize().testTag("help-overlay")) {
        // With exercise bounds known, the callout sits directly above the exercise pane; otherwise
        // it is centered at the top.
        HelpCallout(
            modifier = if (exerciseBounds != null) Modifier.anchoredTo(exerciseBounds, above = true) else Modifier.align(Alignment.TopCenter),
        ) {
            Text("Read the exercise here. Hint shows one hint at a time, Suggestions lists useful commands and Reset starts the level again.", color = Color(0xFF161000))
        }
        HelpCallout(
            modifier = if (promptBounds != null) Modifier.anchoredTo(promptBounds, above = true) else Modifier.align(Alignment.BottomCenter),
        ) {
            Text("Type git commands at the prompt. ? lists the commands, ↹ completes, ← → move the cursor and ↑ ↓ step through history.", color = Color(0xFF161000))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The switch only reports the new value; what it shows follows showOnStart as
                // passed back in by the app.
                Switch(checked = showOnStart, onCheckedChange = onShowOnStartChange, modifier = Modifier.testTag("help-show-on-start"))
                Text("Show on start", color = Color(0xFF161000))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onClose, modifier = Modifier.testTag("help-close")) { Text("Close", color = Color(0xFF161000)) }
                // Got it calls onDismissAndSave, while Close calls only onClose.
                Button(
                    onClick = onDismissAndSave,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF161000), contentColor = Color(0xFFFFF1A8)),
                    modifier = Modifier.testTag("help-got-it"),
                ) { Text("Got it", fontWeight = FontWeight.Bold) }
            }
        }
    }
}

@Composable
private fun HelpCallout(modifier: Modifier, content: @Composable () -> Unit) {
    // Modifier order matters here: the outer 12.dp padding acts as a margin outside the yellow
    // fill, the width cap applies to the filled card, and the inner padding sits inside it.
    Column(
        modifier = modifier
            .padding(12.dp)
            .widthIn(max = 360.dp)
            .background(Color(0xFFFFF1A8), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

/**
 * Places the callout just below the anchor, or just above it, keeping it inside the overlay.
 */
private fun Modifier.anchoredTo(anchor: Rect, above: Boolean): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // The layout reports the full size it was given, so the placement below can use the whole
    // overlay as its coordinate range.
    layout(constraints.maxWidth, constraints.maxHeight) {
        // Above the anchor, the callout's bottom edge meets the anchor's top edge; for example, an
        // anchor top of 600 and a height of 200 give y = 400. Otherwise the callout starts at the
        // anchor's bottom.
        val y = if (above) anchor.top.roundToInt() - placeable.height else anchor.bottom.roundToInt()
        // Clamping keeps the callout on screen. With maxWidth 1080, width 900 and anchor.left 300,
        // x becomes 180. If the callout is wider than the overlay, coerceAtLeast(0) keeps the
        // range valid and x becomes 0. An anchor too near the top pushes y up to 0, where the
        // callout may cover the anchor.
        placeable.place(
            anchor.left.roundToInt().coerceIn(0, (constraints.maxWidth - placeable.width).coerceAtLeast(0)),
            y.coerceIn(0, (constraints.maxHeight - placeable.height).coerceAtLeast(0)),
        )
    }
}
