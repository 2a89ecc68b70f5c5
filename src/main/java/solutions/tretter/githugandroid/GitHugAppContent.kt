package solutions.tretter.githugandroid

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every piece of screen state as shared MutableState references; the pane builders read and
 * write the same objects, so one pane's changes show up in the others.
 */
private class GitHugAppContent(
    val appBackground: Color,
    val screenScrollState: ScrollState,
    val bottomSystemPadding: Dp,
    val showHelpOnStart: MutableState<Boolean>,
    val showHelpOverlay: MutableState<Boolean>,
    val showDiagnosticDialog: MutableState<Boolean>,
    val headerTapTimes: MutableState<List<Long>>,
    val paneLayout: MutableState<PaneLayout>,
    val diagnosticSkinEnabled: MutableState<Boolean>,
    val scope: CoroutineScope,
    val paneLayoutStore: PaneLayoutStore,
    val levels: List<Level>,
    val currentLevelIndex: MutableState<Int>,
    val completedLevels: MutableState<Set<String>>,
    val runtime: GitRepositoryRuntime,
    val screenHeightDp: Int,
    val levelLoadRequestId: MutableState<Int>,
    val output: MutableState<List<String>>,
    val commandInput: MutableState<TextFieldValue>,
    val inputFieldVersion: MutableState<Int>,
    val suppressedImeEcho: MutableState<String>,
    val hintIndex: MutableState<Int>,
    val activeExerciseDetail: MutableState<ExerciseDetailPanel?>,
    val visibleHint: MutableState<String?>,
    val historyIndex: MutableState<Int?>,
    val historyDraft: MutableState<String>,
    val editorState: MutableState<TextEditorState?>,
    val gitMessageEditorState: MutableState<GitMessageEditorState?>,
    val manPageState: MutableState<ManPageState?>,
    val isPreparingLevel: MutableState<Boolean>,
    val repo: MutableState<RepoState>,
    val currentLevel: Level,
    val exerciseBounds: MutableState<Rect?>,
    val showExerciseDescriptionHint: MutableState<Boolean>,
    val gameProgressStore: GameProgressStore,
    val showTerminalInputHint: MutableState<Boolean>,
    val commandHistory: MutableState<List<String>>,
    val solvedCelebrationTitle: MutableState<String?>,
    val promptBounds: MutableState<Rect?>,
) {
    @Composable
    operator fun invoke() {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(appBackground)
                    .statusBarsPadding()
                    .verticalScroll(screenScrollState)
                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp + bottomSystemPadding),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The header tap handler is remembered per showDiagnosticDialog state object, so
                // the same callback instance survives recompositions and tap timing kept in
                // headerTapTimes is not reset by a fresh lambda.
                FixedHeader(remember(showDiagnosticDialog) { headerTapHandler(headerTapTimes, showDiagnosticDialog) })
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    PaneWorkspace(
                        modifier = Modifier.fillMaxWidth(),
                        layout = paneLayout.value,
                        skinEnabled = diagnosticSkinEnabled.value,
                        onResize = paneResizeHandler(scope, paneLayout, paneLayoutStore),
                        onDrag = paneDragHandler(scope, paneLayout, paneLayoutStore),
                        leftPane = leftPaneContent(levels, currentLevelIndex, completedLevels, scope, runtime, screenHeightDp, levelLoadRequestId, output, commandInput, inputFieldVersion, suppressedImeEcho, hintIndex, activeExerciseDetail, visibleHint, historyIndex, historyDraft, editorState, gitMessageEditorState, manPageState, isPreparingLevel, repo, paneLayout),
                        topPane = topPaneContent(repo),
                        rightPane = rightPaneContent(currentLevel, activeExerciseDetail, visibleHint, exerciseBounds, showExerciseDescriptionHint, showHelpOverlay, output, levels, screenHeightDp, scope, paneLayout, paneLayoutStore, hintIndex, runtime, completedLevels, gameProgressStore, repo, commandInput, inputFieldVersion, suppressedImeEcho, historyIndex, historyDraft, editorState, gitMessageEditorState, manPageState),
                        bottomPane = bottomPaneContent(showHelpOverlay, output, inputFieldVersion, commandInput, showTerminalInputHint, suppressedImeEcho, showExerciseDescriptionHint, currentLevel, runtime, isPreparingLevel, levels, screenHeightDp, activeExerciseDetail, visibleHint, scope, paneLayout, paneLayoutStore, repo, commandHistory, historyIndex, historyDraft, editorState, manPageState, gitMessageEditorState, completedLevels, solvedCelebrationTitle, gameProgressStore, levelLoadRequestId, currentLevelIndex, hintIndex, promptBounds),
                    )
                }
            }
            // The help overlay is emitted after the Column inside the same Box, so it draws above
            // the whole scrolling workspace; moving it into the Column would make it scroll with
            // the content and sit under later panes.
            if (showHelpOverlay.value) {
                val showOnStart = showHelpOnStart.value
                val dismiss = remember(showHelpOnStart) { helpDismissHandler(showHelpOnStart) }
                // Unlike dismiss and close, this handler is rebuilt on every recomposition while
                // the overlay is shown.
                val action = helpActionHandler(scope, showHelpOverlay, gameProgressStore, showHelpOnStart)
                // Keyed on the showHelpOverlay state object rather than its value, so the close
                // lambda is created once and only changes if a different MutableState is passed
                // in.
                val close = remember(showHelpOverlay) { { showHelpOverlay.value = false } }
                // The exercise and prompt bounds are read here at composition time; when either is
                // still null the overlay is called without that anchor rectangle.
                HelpCalloutOverlay(showOnStart, dismiss, action, close, exerciseBounds.value, promptBounds.value)
            }
        }
    }
}
