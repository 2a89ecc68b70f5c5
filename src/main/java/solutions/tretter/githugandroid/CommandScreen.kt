/*
 * Lays out the game screen as an outer Box. A scrolling column holds the header, a Controls button
 * and the pane workspace, and the help overlay is drawn over that column. The workspace gets four
 * content slots: the level list, the repo visual, the exercise pane and the terminal pane. Pane
 * moves and collapses both go through onPaneLayoutChange as functions from the old layout to the
 * new one. The exercise pane and the prompt report their bounds through the bounds callbacks, and
 * the app hands those bounds back so the overlay can anchor its callouts to them.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The main screen: the header above the pane workspace, with the help overlay drawn over both. It
 * holds no state of its own; every value comes from the app and every change goes back through
 * the callbacks.
 */
@Composable
internal fun CommandScreen(
    padding: PaddingValues,
    appBackground: Color,
    bottomInset: Dp,
    currentLevel: Level,
    currentLevelIndex: Int,
    levels: List<Level>,
    completedLevelIds: Set<String>,
    repoState: RepoState,
    outputLines: List<String>,
    outputScrollState: ScrollState,
    commandInput: TextFieldValue,
    inputFieldVersion: Int,
    lastCommand: String?,
    paneLayout: PaneLayout,
    activeDetailPanel: ExerciseDetailPanel?,
    visibleHint: String?,
    hintRevealCount: Int,
    showHelpOverlay: Boolean,
    showHelpOnStart: Boolean,
    showInputHint: Boolean,
    showDescriptionHint: Boolean,
    diagnosticSkinEnabled: Boolean,
    commandInputBounds: Rect?,
    exerciseBounds: Rect?,
    onCommandInputChange: (TextFieldValue) -> Unit,
    onRunCommand: () -> Unit,
    onPreviousCommand: () -> Unit,
    onNextCommand: () -> Unit,
    onCursorLeft: () -> Unit,
    onCursorRight: () -> Unit,
    onCompleteCommand: () -> Unit,
    onRunCommandHelp: () -> Unit,
    onResetLevel: () -> Unit,
    onSelectLevel: (Int) -> Unit,
    onDetailPanelChange: (ExerciseDetailPanel?) -> Unit,
    onHintRevealCountChange: (Int) -> Unit,
    onVisibleHintChange: (String?) -> Unit,
    onShowControls: () -> Unit,
    onCloseHelp: () -> Unit,
    onDismissAndSaveHelp: () -> Unit,
    onShowHelpOnStartChange: (Boolean) -> Unit,
    onDismissInputHint: () -> Unit,
    onDismissDescriptionHint: () -> Unit,
    onHeaderTap: () -> Unit,
    onPaneLayoutChange: ((PaneLayout) -> PaneLayout) -> Unit,
    onCommandInputBoundsChange: (Rect) -> Unit,
    onExerciseBoundsChange: (Rect) -> Unit,
) {
    // Applies the scaffold padding once at the outside, so the inner column only adds its own
    // margins and the status bar inset.
    Surface(modifier = Modifier.fillMaxSize().padding(padding), color = appBackground) {
        // A Box is used so that the overlay added below is drawn after the column, and therefore
        // on top of it, without taking part in the column's scrolling.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The whole column scrolls with outputScrollState, so the header, the button and every
            // pane move together. The bottom padding adds bottomInset to 8.dp; for example, an
            // inset of 40.dp gives 48.dp, which lets the last lines scroll clear of whatever
            // covers that inset.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(appBackground)
                    .statusBarsPadding()
                    .verticalScroll(outputScrollState)
                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp + bottomInset),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Header taps are passed straight to the app's onHeaderTap; the header itself is
                // given no other state.
                FixedHeader(onHeaderTap)
                // Reopens the help overlay, whatever the show-on-start choice.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    HeaderActionButton("Controls", onClick = onShowControls)
                }
                // Wraps the workspace at full width so it starts at the column's left edge.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // MovePaneHandler and TogglePaneCollapse both receive onPaneLayoutChange,
                    // which takes a transform rather than a new layout, so the app applies each
                    // change to whatever layout it holds at that moment. Each content lambda is
                    // composed wherever the workspace places its pane.
                    PaneWorkspace(
                        modifier = Modifier.fillMaxWidth(),
                        paneLayout = paneLayout,
                        diagnosticSkinEnabled = diagnosticSkinEnabled,
                        onMovePane = MovePaneHandler(onPaneLayoutChange),
                        onTogglePane = TogglePaneCollapse(onPaneLayoutChange),
                        levelsContent = {
                            LevelsPane(
                                levels = levels,
                                currentLevelIndex = currentLevelIndex,
                                completedLevels = completedLevelIds,
                                onSelect = onSelectLevel,
                            )
                        },
                        visualContent = { VisualPane(repo = repoState) },
                        exerciseContent = {
                            ExercisePane(
                                currentLevel,
                                if (activeDetailPanel == ExerciseDetailPanel.HINT) {
                                    // The hint text reaches the pane only while the HINT panel is
                                    // active; any other panel, or none, passes null, so the stored
                                    // visibleHint stays in app state but is not shown. In the same
                                    // way, the suggestions flag is true only for SUGGESTIONS.
                                    visibleHint
                                } else {
                                    null
                                },
                                activeDetailPanel == ExerciseDetailPanel.SUGGESTIONS,
                                showDescriptionHint,
                                onExerciseBoundsChange,
                                ShowSuggestionsAction(
                                    onDismissDescriptionHint,
                                    onCloseHelp,
                                    activeDetailPanel,
                                    onVisibleHintChange,
                                    onDetailPanelChange,
                                ),
                                ShowHintAction(
                                    currentLevel,
                                    onDismissDescriptionHint,
                                    onCloseHelp,
                                    hintRevealCount,
                                    onVisibleHintChange,
                                    onDetailPanelChange,
                                    onHintRevealCountChange,
                                ),
                                ResetLevelAction(
                                    onDismissDescriptionHint,
                                    onCloseHelp,
                                    onResetLevel,
                                ),
                            )
                        },
                        terminalContent = {
                            TerminalPane(
                                output = outputLines,
                                inputFieldVersion = inputFieldVersion,
                                commandInput = commandInput,
                                showInputHint = showInputHint,
                                onInputHintDismiss = onDismissInputHint,
                                onValueChange = onCommandInputChange,
                                onRun = onRunCommand,
                                onTab = onCompleteCommand,
                                onHelp = onRunCommandHelp,
                                onCursorLeft = onCursorLeft,
                                onCursorRight = onCursorRight,
                                onHistoryUp = onPreviousCommand,
                                onHistoryDown = onNextCommand,
                                onPromptBoundsChanged = onCommandInputBoundsChange,
                            )
                        },
                    )
                }
            }
            // The overlay exists only while showHelpOverlay is true. Until each pane has reported
            // its bounds, exerciseBounds or commandInputBounds is null and that callout falls back
            // to the top or bottom edge.
            if (showHelpOverlay) {
                // Arguments are positional, so their order matters: the two lambdas of type () ->
                // Unit and the two Rect? values would compile just as well if swapped, yet would
                // wire Close to save or anchor the callouts to the wrong panes.
                HelpCalloutOverlay(showHelpOnStart, onShowHelpOnStartChange, onDismissAndSaveHelp, onCloseHelp, exerciseBounds, commandInputBounds)
            }
        }
    }
}
