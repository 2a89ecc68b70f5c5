/*
 * Fills the screen and centers the runtime's unavailability message in a monospace font.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * Shown instead of the game when the native git runtime could not be loaded.
 */
@Composable
internal fun MissingNativeGitScreen(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The test tag lets AppStartTest compare this text with unavailableMessage().
        Text(
            text = message,
            color = TextPrimary,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.testTag("missing-native-git"),
        )
    }
}
