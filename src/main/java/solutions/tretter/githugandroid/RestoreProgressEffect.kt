/*
 * Copies persisted game progress into Compose state whenever it is observed, and restores the
 * level only on the first observation. The completed levels and help preference are synced on
 * every call. Two one-time flags, helpPreferenceInitializedState and hasRestoredProgressState,
 * control the help overlay and the level restore. Because of them, later progress updates cannot
 * reset the overlay or the player's place.
 */
package solutions.tretter.githugandroid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Applies persisted progress to the UI state; on the first observation it also
 * restores the active level and resets the per-level session state.
 */
fun restoreProgressEffect(
    levels: List<Level>,
    runtime: GitRepositoryRuntime,
    screenHeightDp: Int,
    persistedProgressState: State<GameProgressStore.GameProgress?>,
    completedLevelsState: MutableState<Set<String>>,
    showHelpOnStartState: MutableState<Boolean>,
    helpPreferenceInitializedState: MutableState<Boolean>,
    showHelpOverlayState: MutableState<Boolean>,
    hasRestoredProgressState: MutableState<Boolean>,
    currentLevelIndexState: MutableState<Int>,
    repoState: MutableState<RepoState>,
    outputState: MutableState<List<String>>,
    commandInputState: MutableState<TextFieldValue>,
    suppressedImeEchoState: MutableState<String?>,
    hintIndexState: MutableState<Int>,
    activeExerciseDetailState: MutableState<ExerciseDetailPanel?>,
    visibleHintState: MutableState<String?>,
    historyIndexState: MutableState<Int>,
    historyDraftState: MutableState<String>,
    paneLayoutState: MutableState<PaneLayout>,
) {
    // Null progress means nothing has loaded yet, so the call leaves all state untouched.
    val progress = persistedProgressState.value ?: return
    completedLevelsState.value = progress.completedLevels
    showHelpOnStartState.value = progress.showHelpOnStart
    // The overlay follows the stored preference only once; later calls update the preference but
    // keep whatever overlay state the user has since set.
    if (!helpPreferenceInitializedState.value) {
        helpPreferenceInitializedState.value = true
        showHelpOverlayState.value = progress.showHelpOnStart
    }
    AppLog.d(
        "GitHugApp",
        "Observed persisted progress completed=${progress.completedLevels.sorted()} activeLevelId=${progress.activeLevelId} restored=${hasRestoredProgressState.value}",
    )
    // The flag is set before restoring, so later progress updates skip this block.
    if (!hasRestoredProgressState.value) {
        hasRestoredProgressState.value = true
        // Prefer the saved active level, then the first uncompleted one, then the last level.
        val restoreIndex = when {
            progress.activeLevelId != null -> {
                val idx = levels.indexOfFirst { it.id == progress.activeLevelId }
                if (idx >= 0) idx else levels.indexOfFirst { it.id !in progress.completedLevels }
            }
            else -> levels.indexOfFirst { it.id !in progress.completedLevels }
        }.let { if (it < 0) levels.lastIndex else it }
        AppLog.d(
            "GitHugApp",
            "Restoring app to levelIndex=$restoreIndex levelId=${levels[restoreIndex].id}",
        )
        currentLevelIndexState.value = restoreIndex
        repoState.value = runtime.prepareLevel(levels[restoreIndex])
        outputState.value = listOf(
            when {
                // This is checked before emptiness, so a full completion set wins, and the startup
                // banner appears only when nothing is completed.
                progress.completedLevels.size == levels.size -> "🏁 All Githug levels completed."
                progress.completedLevels.isEmpty() -> runtime.startupBanner()
                else -> "Resumed at level: ${levels[restoreIndex].title}"
            },
        )
        // Clears input, IME echo suppression, hints, the detail panel and history browsing, so
        // nothing from earlier session state carries into the restored level.
        commandInputState.value = TextFieldValue("", TextRange.Zero)
        suppressedImeEchoState.value = null
        hintIndexState.value = 0
        activeExerciseDetailState.value = null
        visibleHintState.value = null
        historyIndexState.value = -1
        historyDraftState.value = ""
        // The recommended weights for the restored level are added onto the existing weights, and
        // copy keeps every other layout field.
        paneLayoutState.value = paneLayoutState.value.copy(
            weights = paneLayoutState.value.weights + recommendedPaneWeights(
                recommendedPaneHeights(
                    levels[restoreIndex],
                    levels.size,
                    1,
                    screenHeightDp,
                    false,
                    null,
                ),
            ),
        )
    }
}
