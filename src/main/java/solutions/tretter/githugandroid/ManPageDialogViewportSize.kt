/*
 * Wraps a viewport-size callback as a function value that passes each measured IntSize through
 * unchanged.
 */
package solutions.tretter.githugandroid

import androidx.compose.ui.unit.IntSize

internal class ManPageDialogViewportSize(
    private val onContentViewportSizeChange: (IntSize) -> Unit,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        onContentViewportSizeChange(size)
    }
}
