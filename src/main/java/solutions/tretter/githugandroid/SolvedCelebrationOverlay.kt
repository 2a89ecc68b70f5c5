/*
 * Draws a rounded card in the middle of the screen with an emoji, a "Level solved" heading and the
 * level title passed in.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Centered card announcing a solved level. It takes no input, so the screen below stays usable
 * while the app shows it.
 */
@Composable
internal fun SolvedCelebrationOverlay(title: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The background comes before the padding, so the padding lies inside the rounded fill;
        // the test tag covers the whole card.
        Column(
            modifier = Modifier
                .background(PanelTertiary, RoundedCornerShape(18.dp))
                .padding(horizontal = 24.dp, vertical = 18.dp)
                .testTag("solved-celebration"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("👍", fontSize = 40.sp)
            Text("Level solved", color = Success, fontWeight = FontWeight.Bold)
            // The title comes from the caller as-is; nothing here shortens or wraps it beyond what
            // Text does by default.
            Text(title, color = TextPrimary)
        }
    }
}
