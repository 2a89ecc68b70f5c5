package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

private class ManPageDialogNextMatch(
    private val matchCount: Int,
    private val selectedMatch: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        if (matchCount > 0) {
            // From the last match this wraps back to 0, e.g. 4 to 0 when matchCount is 5.
            selectedMatch.value = (selectedMatch.value + 1) % matchCount
        }
    }
}
