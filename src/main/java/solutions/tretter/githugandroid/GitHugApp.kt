/*
 * Root composable that applies the dark color scheme on a full-size background surface and chooses
 * the screen that fills it.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun GitHugAndroidApp() {
    MaterialTheme(colorScheme = GitHugColorScheme) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // DiagnosticsScreen appears only in debug builds when launchedFromDiagnosticsIntent
            // returns true.
            if (BuildConfig.DEBUG && launchedFromDiagnosticsIntent()) {
                DiagnosticsScreen()
            } else {
                AppShell()
            }
        }
    }
}
