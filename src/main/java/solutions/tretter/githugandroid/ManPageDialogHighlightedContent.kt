/*
 * Shows a prebuilt highlighted AnnotatedString as 13 sp monospaced text, at least 1200 dp wide,
 * and passes each text layout result to a callback supplied by the caller.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ManPageDialogHighlightedContent(
    private val highlightedContent: AnnotatedString,
    private val onTextLayoutResult: (TextLayoutResult) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = highlightedContent,
            modifier = Modifier.widthIn(min = 1200.dp),
            color = TextPrimary,
            fontSize = 13.sp,
            fontFamily = FontFamily.Monospace,
            onTextLayout = onTextLayoutResult,
        )
    }
}
