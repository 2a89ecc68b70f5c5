/*
 * Draws the app's top banner: a rounded, full-width card with a terminal-style "$ git" prompt, a
 * bold "hug" beside it, a version label at the far right, and a soft divider below. The whole card
 * forwards taps to the caller's callback.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FixedHeader(onTap: () -> Unit = {}) {
    // clickable sits on the card's modifier, so a tap anywhere in the header calls onTap; the
    // default empty lambda leaves the header inert when no handler is passed.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onTap),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = PanelPrimary),
    ) {
        Column {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("$ git", color = Success, fontFamily = FontFamily.Monospace)
                Text("hug", color = Color.White, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
                // The weighted spacer takes all leftover row width, which pushes the version label
                // to the right edge.
                Spacer(Modifier.weight(1f))
                Text("v2.0.0", color = TextSecondary, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
            }
            HorizontalDivider(color = SeparatorSoft)
        }
    }
}
