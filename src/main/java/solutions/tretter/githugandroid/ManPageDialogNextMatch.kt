/*
 * Selects the next search match, wrapping from the last match back to the first.
 */
package solutions.tretter.githugandroid

internal class ManPageDialogNextMatch(
    private val matchCount: Int,
    private val selectedMatch: Int,
    private val onSelectedMatchChange: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Without this check the modulo would divide by zero when there are no matches.
        if (matchCount > 0) {
            // With 3 matches, index 2 becomes (2 + 1) % 3 = 0.
            onSelectedMatchChange((selectedMatch + 1) % matchCount)
        }
    }
}
