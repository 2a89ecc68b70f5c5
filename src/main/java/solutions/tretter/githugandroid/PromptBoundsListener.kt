package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

/** Stores the measured bounds of the prompt. */
internal class PromptBoundsListener(
    private val promptBounds: MutableState<Rect?>,
) : (Rect) -> Unit {
    /**
     * Each measurement replaces the previous bounds, so the latest layout pass wins.
     */
    override fun invoke(bounds: Rect) { promptBounds.value = bounds }
}
