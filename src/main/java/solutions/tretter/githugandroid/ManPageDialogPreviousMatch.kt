/*
 * Selects the previous search match, wrapping from the first match to the last.
 */
package solutions.tretter.githugandroid

internal class ManPageDialogPreviousMatch(
    private val matchCount: Int,
    private val selectedMatch: Int,
    private val onSelectedMatchChange: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (matchCount > 0) {
            // Adding matchCount keeps the operand non-negative, so index 0 of 3 gives (0 - 1 + 3)
            // % 3 = 2 instead of -1.
            onSelectedMatchChange((selectedMatch - 1 + matchCount) % matchCount)
        }
    }
}
