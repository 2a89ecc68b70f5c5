/*
 * Android entry point that, on creation, enables edge-to-edge drawing and hands the whole screen
 * to the GitHugAndroidApp composable.
 */
package solutions.tretter.githugandroid

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            GitHugAndroidApp()
        }
    }
}
