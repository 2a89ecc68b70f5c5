package solutions.tretter.githugandroid

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Logs the level change, waits briefly, then scrolls the screen back to the top. */
suspend fun scrollToTopEffect(
    levels: List<Level>,
    screenScrollState: ScrollState,
    currentLevelIndex: MutableState<Int>
) {
    // Indexes levels directly, so currentLevelIndex must already be within levels' bounds.
    AppLog.d(
        "GitHugApp",
        "Current level index changed to ${currentLevelIndex.value} id=${levels[currentLevelIndex.value].id}",
    )
    // Short pause before scrolling; the index is read again afterwards for the second log.
    delay(100)
    screenScrollState.animateScrollTo(0)
    AppLog.d(
        "GitHugApp",
        "Scrolled to top for level index=${currentLevelIndex.value} id=${levels[currentLevelIndex.value].id}",
    )
}
