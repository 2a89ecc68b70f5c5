/*
 * Callable that writes each reported rectangle into a shared Compose state, replacing the previous
 * bounds.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class ExerciseBoundsHandler(
	private val exerciseBounds: MutableState<Rect?>,
) : (Rect) -> Unit {
	override fun invoke(
		bounds: Rect,
	) {
		exerciseBounds.value = bounds
	}
}
