package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private class ManPageDialogViewportSize(
    private val contentViewportSize: MutableState<IntSize>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Stores the latest measured viewport size so other state readers see the current size.
        contentViewportSize.value = size
    }
}
