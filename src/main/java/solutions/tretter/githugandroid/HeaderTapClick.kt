package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState

/**
 * Click callback object that forwards each header tap to registerHeaderTap with the shared tap
 * history and dialog flag.
 */
internal class HeaderTapClick(
    private val headerTapTimes: MutableState<List<Long>>,
    private val showDiagnosticDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        registerHeaderTap(headerTapTimes, showDiagnosticDialog)
    }
}
