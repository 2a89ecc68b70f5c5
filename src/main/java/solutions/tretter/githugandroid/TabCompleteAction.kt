package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

/**
 * No-argument callback for tab completion. It carries the input, repository and layout state that
 * tabComplete needs.
 */
private class TabCompleteAction(
    private val runtime: GitRepositoryRuntime,
    private val currentLevel: Level?,
    private val commandInput: MutableState<TextFieldValue>,
    private val repo: MutableState<RepoState>,
    private val output: MutableState<List<String>>,
    private val levels: List<Level>,
    private val screenHeightDp: Int,
    private val activeExerciseDetail: MutableState<ExerciseDetailPanel>,
    private val visibleHint: MutableState<String>,
    private val scope: CoroutineScope,
    private val paneLayout: MutableState<PaneLayout>,
    private val paneLayoutStore: PaneLayoutStore,
) : () -> Unit {
    /**
     * The level and runtime are the ones captured when this action was built, not re-read on each
     * call.
     */
    override fun invoke() {
        tabComplete(
            runtime,
            currentLevel,
            commandInput,
            repo,
            output,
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
