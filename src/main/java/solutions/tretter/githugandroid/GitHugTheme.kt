/*
 * Fixed dark palette of panel, text and accent colors, and the Material 3 dark color scheme built
 * from them.
 */
package solutions.tretter.githugandroid

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

internal val PanelPrimary = Color(0xFF121212)
internal val PanelSecondary = Color(0xFF1E1E1E)
internal val PanelTertiary = Color(0xFF262626)
/**
 * This is an alias, so changing PanelSecondary also changes background and surfaceVariant in the
 * scheme.
 */
internal val AppBackground = PanelSecondary
internal val DiagnosticAppBackground = Color(0xFF2D1745)
internal val TerminalBackground = Color(0xFF050505)
internal val TextPrimary = Color(0xFFFFFFFF)
internal val TextSecondary = Color(0xFFE6E6E6)
internal val TextMuted = Color(0xFFBDBDBD)
internal val Accent = Color(0xFF00E5FF)
internal val Success = Color(0xFF00FF95)
internal val SeparatorSoft = Color(0xFF2E2E2E)

/**
 * Content on the primary (cyan) and secondary (white) fills is black. Background and surface
 * content uses TextPrimary, and outline uses TextMuted.
 */
internal val GitHugColorScheme: ColorScheme = darkColorScheme(
    primary = Accent,
    onPrimary = Color.Black,
    secondary = TextPrimary,
    onSecondary = Color.Black,
    background = AppBackground,
    onBackground = TextPrimary,
    surface = PanelPrimary,
    onSurface = TextPrimary,
    surfaceVariant = AppBackground,
    onSurfaceVariant = TextSecondary,
    outline = TextMuted,
)
