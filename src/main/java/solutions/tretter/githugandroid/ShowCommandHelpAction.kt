package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument callback that shows command help. It passes along the output and pane-layout state
 * that showCommandHelp updates.
 */
private class ShowCommandHelpAction(
    private val runtime: GitRepositoryRuntime,
    private val output: MutableState<List<String>>,
    private val currentLevel: Level?,
    private val levels: List<Level>,
    private val screenHeightDp: Int,
    private val activeExerciseDetail: MutableState<ExerciseDetailPanel>,
    private val visibleHint: MutableState<String>,
    private val scope: CoroutineScope,
    private val paneLayout: MutableState<PaneLayout>,
    private val paneLayoutStore: PaneLayoutStore,
) : () -> Unit {
    /**
     * Arguments are passed in the order showCommandHelp declares them.
     */
    override fun invoke() {
        showCommandHelp(
            runtime,
            output,
            currentLevel,
            levels,
            screenHeightDp,
            activeExerciseDetail,
            visibleHint,
            scope,
            paneLayout,
            paneLayoutStore,
        )
    }
}
