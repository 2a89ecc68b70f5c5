/*
 * Dismisses the description hint and closes help, then resets the level, always in that order.
 */
package solutions.tretter.githugandroid

internal class ResetLevelAction(
	private val onDismissDescriptionHint: () -> Unit,
	private val onCloseHelp: () -> Unit,
	private val onResetLevel: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		onDismissDescriptionHint()
		onCloseHelp()
		onResetLevel()
	}
}
