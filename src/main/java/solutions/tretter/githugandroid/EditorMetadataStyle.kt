/*
 * Defines two fixed text styles for editor metadata. Each entry sets a color and overrides only
 * what it needs; everything else falls back to no font family, no weight and 14 sp.
 */
package solutions.tretter.githugandroid

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

internal enum class EditorMetadataStyle(
    val color: Color,
    val fontFamily: FontFamily? = null,
    val fontWeight: FontWeight? = null,
    val fontSize: TextUnit = 14.sp,
) {
    Prominent(
        color = TextPrimary,
        fontWeight = FontWeight.Bold,
    ),
    SecondaryMonospace(
        color = TextSecondary,
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp,
    ),
}
