/*
 * Draws a horizontally scrollable row of small terminal key buttons that pass taps to callbacks
 * supplied by the caller. SpecialKeyBar holds no state of its own. It maps each button to one
 * callback, and the three punctuation keys all go through onInsertText, each with its own fixed
 * string. TerminalKeyButton gives every key the same size, square corners and zero padding. Only
 * the colour and the font differ between keys.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
internal fun SpecialKeyBar(
    onTab: () -> Unit,
    onHelp: () -> Unit,
    onCursorLeft: () -> Unit,
    onCursorRight: () -> Unit,
    onHistoryUp: () -> Unit,
    onHistoryDown: () -> Unit,
    onInsertText: (String) -> Unit,
) {
    // horizontalScroll keeps every key reachable when the row is narrower than its content width:
    // 9 × 32dp + 8 × 1dp = 296dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the help key sets highlight. The help and Tab keys pass FontFamily.Default, and the
        // rest fall back to the Monospace default.
        TerminalKeyButton(label = "?", onClick = onHelp, highlight = true, fontFamily = FontFamily.Default)
        TerminalKeyButton(label = "↹", onClick = onTab, fontFamily = FontFamily.Default)
        // Each lambda binds its own literal, so one onInsertText callback serves all three keys.
        TerminalKeyButton(label = ".", onClick = { onInsertText(".") })
        TerminalKeyButton(label = "-", onClick = { onInsertText("-") })
        TerminalKeyButton(label = "/", onClick = { onInsertText("/") })
        TerminalKeyButton(label = "←", onClick = onCursorLeft)
        TerminalKeyButton(label = "→", onClick = onCursorRight)
        TerminalKeyButton(label = "↑", onClick = onHistoryUp)
        TerminalKeyButton(label = "↓", onClick = onHistoryDown)
    }
}

@Composable
private fun TerminalKeyButton(
    label: String,
    onClick: () -> Unit,
    highlight: Boolean = false,
    fontFamily: FontFamily = FontFamily.Monospace,
) {
    // Zero contentPadding matters because Button's default horizontal padding would leave no room
    // for the label inside a 32dp width.
    Button(
        onClick = onClick,
        modifier = Modifier
            .width(32.dp)
            .height(26.dp),
        shape = RoundedCornerShape(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (highlight) Color(0xFF1976D2) else PanelSecondary,
            contentColor = TextPrimary,
        ),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
    ) {
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily,
        )
    }
}
