/*
 * Renders the exercise panel: an optional speech-bubble prompt, the level's title and description,
 * three action buttons, and optional suggestion and hint sections. ExercisePane keeps no state of
 * its own. Every visible change comes from its parameters, and each button only calls its
 * callback. The caller must therefore update suggestionsExpanded or visibleHint for the panel to
 * change. The panel reports its bounds in root coordinates through onBoundsChanged each time
 * layout places it.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ExercisePane(
    level: Level,
    visibleHint: String?,
    suggestionsExpanded: Boolean,
    showDescriptionHint: Boolean,
    onBoundsChanged: (Rect) -> Unit = {},
    onToggleSuggestions: () -> Unit,
    onHint: () -> Unit,
    onReset: () -> Unit,
) {
    // onGloballyPositioned runs after every placement, so onBoundsChanged can fire many times,
    // even with an unchanged Rect. The default no-op lets callers ignore it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { onBoundsChanged(it.boundsInRoot()) },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (showDescriptionHint) {
            ExerciseDescriptionHintBubble()
        }
        // Wrapping the title and description in SelectionContainer lets the user select and copy
        // their text.
        SelectionContainer {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The test tag puts the level id after "exercise-title-", so each level's title
                // can be found separately in UI tests.
                Text(
                    level.title,
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.testTag("exercise-title-${level.id}"),
                )
                Text(level.description, color = TextSecondary)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onHint,
                colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
            ) { Text("Hint") }
            // Hint and Suggestions both fill with Accent, while Reset only tints its label with
            // Accent.
            TextButton(
                onClick = onToggleSuggestions,
                colors = ButtonDefaults.textButtonColors(containerColor = Accent, contentColor = Color.Black),
            ) { Text("Suggestions") }
            TextButton(
                onClick = onReset,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = Accent,
                ),
            ) { Text("Reset") }
        }
        // Both conditions must hold. An expanded state with an empty suggestion list shows
        // nothing, not even the heading.
        if (suggestionsExpanded && level.commandSuggestions.isNotEmpty()) {
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Suggestions", color = TextPrimary, fontWeight = FontWeight.Bold)
                    level.commandSuggestions.forEach { suggestion ->
                        Text(suggestion, color = TextSecondary, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
        // A null hint hides the whole section. Any non-null value shows the heading with that
        // text.
        if (visibleHint != null) {
            SelectionContainer {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Hint", color = TextPrimary, fontWeight = FontWeight.Bold)
                    Text(visibleHint, color = TextSecondary)
                }
            }
        }
    }
}

@Composable
private fun ExerciseDescriptionHintBubble() {
    val bubbleColor = Color(0xFFFFF1A8)
    // Start alignment keeps the bubble against the left edge. The Box wraps its text instead of
    // stretching across the full-width Column.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .background(bubbleColor, RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Text(
                "Read the exercise description, then solve it by entering commands below.",
                color = Color(0xFF161000),
                fontWeight = FontWeight.Bold,
            )
        }
        // Downward-pointing tail of the speech bubble
        Canvas(
            modifier = Modifier
                .padding(start = 28.dp)
                .width(26.dp)
                .height(13.dp),
        ) {
            // The triangle's top edge spans the full 26dp width. Its apex sits at a quarter of the
            // width and the full height, here 6.5dp across and 13dp down, so the tail leans left.
            // The 28dp start padding places it under the bubble's left part.
            val path = Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width * 0.25f, size.height)
                close()
            }
            // The fill matches bubbleColor, so the tail blends into the rounded box above it.
            drawPath(path, bubbleColor)
        }
    }
}
