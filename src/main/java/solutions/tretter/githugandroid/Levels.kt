/*
 * Renders the levels as a vertical column of cards, one per entry. The card whose list position
 * equals currentLevelIndex is highlighted. A tap reports that position, not the level id, through
 * onSelect. Completion is looked up by level id in completedLevels, so the current-level highlight
 * and the completion mark come from separate sources.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun LevelsPane(
    levels: List<Level>,
    currentLevelIndex: Int,
    completedLevels: Set<String>,
    onSelect: (Int) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The list index drives both highlighting and selection, so reordering levels changes
        // which card counts as current. For example, with currentLevelIndex 2, only the third card
        // gets PanelTertiary and Accent.
        levels.forEachIndexed { index, level ->
            Card(
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (index == currentLevelIndex) PanelTertiary else PanelPrimary
                )
            ) {
                // The test tag is built from the level id, so the Log level's button is tagged
                // "level-log".
                TextButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("level-${level.id}"),
                    onClick = { onSelect(index) },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (index == currentLevelIndex) Accent else TextSecondary
                    )
                ) {
                    val completed = level.id in completedLevels
                    Text(
                        text = (if (completed) "✓ " else "• ") + level.title,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}
