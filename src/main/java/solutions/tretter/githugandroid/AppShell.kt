/*
 * Runs the whole Githug-style game screen. It creates the git runtime and the layout and progress
 * stores, keeps every piece of UI state in remembered Compose state, and wires handler functions
 * into CommandScreen and the editor, help, diagnostic and celebration overlays. A typed line goes
 * to runCommand, which sends it to a visual editor, the git help viewer, a git message editor or
 * runtime.execute. Each result then passes through applyCommandResult, which validates the level,
 * appends output, saves progress and may call loadLevel for the next level. Many states are
 * declared as a holder plus a delegate, so the holder can be handed to restoreProgressEffect and
 * to listener objects that write it directly.
 */
package solutions.tretter.githugandroid

import android.os.SystemClock
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the game shell. When native git is unavailable it shows only the error screen and returns
 * before any other state is remembered, so the rest of the function runs only while the runtime
 * reports git as available.
 */
@Composable
internal fun AppShell() {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Keyed on context and built from the application context, so a new runtime is created only
    // when the composition's context changes.
    val runtime = remember(context) { GitRepositoryRuntime(context.applicationContext) }
    if (!runtime.isNativeGitAvailable) {
        MissingNativeGitScreen(runtime.unavailableMessage())
        return
    }
    val levels = remember { sampleLevels() }
    val paneLayoutStore = remember(context) { PaneLayoutStore(context.applicationContext) }
    val progressStore = remember(context) { GameProgressStore(context.applicationContext) }
    // Until the store emits, this shows the default layout; the LaunchedEffect below copies each
    // emitted layout into the editable paneLayout.
    val persistedPaneLayout by paneLayoutStore.layoutFlow.collectAsState(initial = defaultPaneLayout())
    // Kept as a State rather than a delegate because restoreProgressEffect receives the State
    // object; it reads null until the progress store emits.
    val persistedProgress = progressStore.progressFlow.collectAsState(initial = null)
    val scope = rememberCoroutineScope()
    val outputScrollState = rememberScrollState()
    val screenHeightDp = configuration.screenHeightDp
    // Working copy of the layout. Writes made directly or through updatePaneLayout with persist =
    // false change only this copy, and updatePaneLayout with persist = true also saves it to the
    // store.
    val paneLayoutState = remember { mutableStateOf(defaultPaneLayout()) }
    var paneLayout by paneLayoutState
    val currentLevelIndexState = remember { mutableStateOf(0) }
    var currentLevelIndex by currentLevelIndexState
    // The first level is prepared at first composition and is replaced if saved progress points at
    // another level. RepoStateSaver keeps the repo across activity recreation.
    val repoStateState = rememberSaveable(stateSaver = RepoStateSaver) { mutableStateOf(runtime.prepareLevel(levels.first())) }
    var repoState by repoStateState
    val commandInputState = remember { mutableStateOf(TextFieldValue("")) }
    var commandInput by commandInputState
    // Counter raised by clearCommandInput(bumpVersion = true) and passed on to CommandScreen on
    // every composition.
    var inputFieldVersion by remember { mutableStateOf(0) }
    var lastCommand by remember { mutableStateOf<String?>(null) }
    val outputState = remember { mutableStateOf(listOf(runtime.startupBanner())) }
    var outputLines by outputState
    // Holds the last submitted raw text, set in runCommand; the holder is shared with
    // CommandInputChangeListener, which can clear or compare it.
    val suppressedImeEchoState = remember { mutableStateOf<String?>(null) }
    var suppressedImeEcho by suppressedImeEchoState
    val hintIndexState = remember { mutableStateOf(0) }
    // The holder is named as an index, but the value is used as a count of revealed hints, reset
    // to 0 on every level load or reset.
    var hintRevealCount by hintIndexState
    val activeExerciseDetailState = remember { mutableStateOf<ExerciseDetailPanel?>(null) }
    var activeDetailPanel by activeExerciseDetailState
    val visibleHintState = remember { mutableStateOf<String?>(null) }
    var visibleHint by visibleHintState
    val completedLevelsState = remember { mutableStateOf(emptySet<String>()) }
    var completedLevelIds by completedLevelsState
    var commandHistory by remember { mutableStateOf(emptyList<String>()) }
    // -1 means the user is not browsing history; any other value is an index into commandHistory.
    val historyIndexState = remember { mutableStateOf(-1) }
    var historyIndex by historyIndexState
    // Whatever was typed before the first history step, restored when historyDown moves past the
    // newest entry.
    val historyDraftState = remember { mutableStateOf("") }
    var historyDraft by historyDraftState
    val hasRestoredProgressState = remember { mutableStateOf(false) }
    var levelPending by remember { mutableStateOf(false) }
    // Grows by one on every loadLevel call; a background prepare applies its result only if its
    // own id is still the active one.
    var activeLevelLoadRequestId by remember { mutableStateOf(0) }
    val editorStateState = remember { mutableStateOf<TextEditorState?>(null) }
    var editorState by editorStateState
    val gitMessageEditorStateState = remember { mutableStateOf<GitMessageEditorState?>(null) }
    var gitMessageEditorState by gitMessageEditorStateState
    var manPageState by remember { mutableStateOf<ManPageState?>(null) }
    var celebration by remember { mutableStateOf<String?>(null) }
    val showInputHintState = remember { mutableStateOf(true) }
    var showInputHint by showInputHintState
    val showDescriptionHintState = remember { mutableStateOf(true) }
    var showDescriptionHint by showDescriptionHintState
    // These flags use rememberSaveable and so survive activity recreation, unlike the plain
    // remembered state above, which starts over.
    val showHelpOverlayState = rememberSaveable { mutableStateOf(false) }
    var showHelpOverlay by showHelpOverlayState
    val showHelpOnStartState = rememberSaveable { mutableStateOf(true) }
    val showHelpOnStart by showHelpOnStartState
    val helpPreferenceInitializedState = rememberSaveable { mutableStateOf(false) }
    var showDiagnosticDialog by rememberSaveable { mutableStateOf(false) }
    var diagnosticSkinEnabled by rememberSaveable { mutableStateOf(false) }
    // Times of recent header taps in elapsedRealtime milliseconds, kept only for the 15-second
    // window used by registerHeaderTap.
    var diagnosticTapTimestamps by remember { mutableStateOf(emptyList<Long>()) }
    val commandInputBoundsState = remember { mutableStateOf<Rect?>(null) }
    val commandInputBounds by commandInputBoundsState
    val exerciseBoundsState = remember { mutableStateOf<Rect?>(null) }
    val exerciseBounds by exerciseBoundsState
    // Read again on every recomposition, so it follows currentLevelIndex; levels must be
    // non-empty, as levels.first() above already requires.
    val currentLevel = levels[currentLevelIndex]

    val appBackground = if (diagnosticSkinEnabled) {
        DiagnosticAppBackground
    } else {
        AppBackground
    }
    // The IME and navigation bar heights are compared so only one bottom inset applies. Example:
    // IME 800 px and nav bar 48 px gives 0, since the keyboard covers the bar; no IME (0) and nav
    // bar 48 px gives 48.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val navBottom = WindowInsets.navigationBars.getBottom(density)
    val navBarInsetPx = if (imeBottom > navBottom) 0 else navBottom
    val bottomInset = with(density) { navBarInsetPx.toDp() }

    // Keyed on the title, so setting a new title restarts the two-second timer, and clearing it to
    // null ends the overlay.
    LaunchedEffect(celebration) {
        if (celebration != null) {
            delay(2_000)
            celebration = null
        }
    }

    // Each emission from the store replaces the working layout, including any unsaved weights set
    // since the last emission.
    LaunchedEffect(persistedPaneLayout) {
        paneLayout = persistedPaneLayout
    }

    LaunchedEffect(currentLevelIndex) {
        scrollToTopEffect(levels, outputScrollState, currentLevelIndexState)
    }

    // Runs again whenever stored progress changes; it receives the state holders so it can write
    // level, repo, output, input, hint, history, help and layout state itself.
    LaunchedEffect(persistedProgress.value) {
        restoreProgressEffect(
            levels,
            runtime,
            screenHeightDp,
            persistedProgress,
            completedLevelsState,
            showHelpOnStartState,
            helpPreferenceInitializedState,
            showHelpOverlayState,
            hasRestoredProgressState,
            currentLevelIndexState,
            repoStateState,
            outputState,
            commandInputState,
            suppressedImeEchoState,
            hintIndexState,
            activeExerciseDetailState,
            visibleHintState,
            historyIndexState,
            historyDraftState,
            paneLayoutState,
        )
    }

    // Applies the transform to the current layout at once; saving runs in the composition's scope,
    // so the screen does not wait for the store.
    fun updatePaneLayout(transform: (PaneLayout) -> PaneLayout, persist: Boolean = true) {
        val updated = transform(paneLayout)
        paneLayout = updated
        if (persist) {
            scope.launch { paneLayoutStore.save(updated) }
        }
    }

    // Puts the caret at 0 on an empty field; bumpVersion additionally raises inputFieldVersion.
    fun clearCommandInput(bumpVersion: Boolean = false) {
        commandInput = TextFieldValue("", selection = TextRange.Zero)
        if (bumpVersion) {
            inputFieldVersion += 1
        }
    }

    // Every progress save goes through here from a launched coroutine, with the completed set and
    // the id of the level to resume.
    suspend fun persistProgress(completed: Set<String>, currentLevelId: String?) {
        progressStore.saveProgress(completed, currentLevelId)
    }

    // The default line count is taken from outputLines at call time; callers that just built a new
    // output list pass its count explicitly. The recommended weights come from the level, level
    // count, output size, screen height, whether the suggestions panel is open and the visible
    // hint, and are joined to the existing weights with +.
    fun applyRecommendedPaneWeights(
        persist: Boolean = true,
        outputLineCount: Int = terminalOutputLineCount(outputLines),
    ) {
        updatePaneLayout(
            transform = { layout ->
                layout.copy(
                    weights = layout.weights + recommendedPaneWeights(
                        recommendedPaneHeights(
                            currentLevel,
                            levels.size,
                            outputLineCount,
                            screenHeightDp,
                            activeDetailPanel == ExerciseDetailPanel.SUGGESTIONS,
                            visibleHint,
                        ),
                    ),
                )
            },
            persist = persist,
        )
    }

    // Marks the current level as not completed and saves that before the pending check, so even
    // during a background load the level loses its completed mark. The rest rebuilds the repo
    // synchronously and clears all per-level UI state.
    fun resetCurrentLevel(message: String = "Level reset.") {
        val resetStartTime = System.nanoTime()
        val levelId = currentLevel.id
        AppLog.d("GitHugApp", "Reset requested level=$levelId")
        // Removing the id means a later solve counts again and shows the solved lines.
        val updatedCompleted = completedLevelIds - levelId
        completedLevelIds = updatedCompleted
        scope.launch { persistProgress(updatedCompleted, levelId) }
        // A level still preparing in the background is being rebuilt from scratch already; a
        // second prepare here would race it on the same sandbox and then be replaced by its result.
        if (levelPending) return
        repoState = runtime.prepareLevel(currentLevel)
        clearCommandInput()
        suppressedImeEcho = null
        lastCommand = null
        outputLines = listOf(message)
        hintRevealCount = 0
        activeDetailPanel = null
        visibleHint = null
        historyIndex = -1
        historyDraft = ""
        editorState = null
        gitMessageEditorState = null
        manPageState = null
        // Weights are sized for the single reset message and are not saved.
        applyRecommendedPaneWeights(
            persist = false,
            outputLineCount = terminalOutputLineCount(listOf(message)),
        )
        val totalElapsedMs = elapsedMillisSince(resetStartTime)
        AppLog.d(
            "GitHugApp",
            "Reset finished level=$levelId durationMs=$totalElapsedMs repo=${repoState.diagnosticSnapshot()}",
        )
    }

    // Switches to a level by index. It clears input, history browsing, hints and any open editors
    // or viewer, then prepares the repo either inline or on a background dispatcher. Example:
    // selecting level 3 and then level 5 in quick succession gives request ids n+1 and n+2; when
    // level 3's prepare finishes it sees n+2 is active and is discarded.
    fun loadLevel(
        index: Int,
        message: List<String> = listOf("Loaded level: ${levels[index].title}"),
        keepLastCommand: Boolean = false,
        background: Boolean = false,
    ) {
        val loadStartTime = System.nanoTime()
        val nextLevel = levels[index]
        // Every call, inline or background, raises the active id, so any background prepare
        // already running is discarded when it finishes.
        val requestId = activeLevelLoadRequestId + 1
        activeLevelLoadRequestId = requestId
        AppLog.d(
            "GitHugApp",
            "Loading level index=$index id=${nextLevel.id} title=${nextLevel.title} background=$background",
        )
        currentLevelIndex = index
        // In background mode a placeholder line is shown; the given message replaces it only when
        // the prepared repo is applied.
        outputLines = if (background) listOf("Preparing level: ${nextLevel.title}") else message
        clearCommandInput(bumpVersion = true)
        // keepLastCommand is set by applyCommandResult so the command that solved the previous
        // level stays visible.
        if (!keepLastCommand) {
            lastCommand = null
        }
        suppressedImeEcho = null
        hintRevealCount = 0
        activeDetailPanel = null
        visibleHint = null
        historyIndex = -1
        historyDraft = ""
        editorState = null
        gitMessageEditorState = null
        manPageState = null

        if (background) {
            // While this flag is set, runCommand refuses commands and resetCurrentLevel skips its
            // rebuild.
            levelPending = true
            // An empty repo stands in until the prepared one arrives.
            repoState = RepoState()
            val pendingElapsedMs = elapsedMillisSince(loadStartTime)
            AppLog.d(
                "GitHugApp",
                "Level load state updated index=$index id=${nextLevel.id} requestId=$requestId durationMs=$pendingElapsedMs preparing=true",
            )
            scope.launch {
                val backgroundStartTime = System.nanoTime()
                AppLog.d(
                    "GitHugApp",
                    "Background prepare started index=$index id=${nextLevel.id} requestId=$requestId",
                )
                // Preparing runs on Dispatchers.Default; the code after it resumes in the
                // remembered scope that launched it.
                val preparedRepo = withContext(Dispatchers.Default) {
                    runtime.prepareLevel(nextLevel)
                }
                val prepareElapsedMs = elapsedMillisSince(backgroundStartTime)
                // A newer load request may have started while this one was preparing.
                if (activeLevelLoadRequestId == requestId) {
                    AppLog.d(
                        "GitHugApp",
                        "Background prepare applying index=$index id=${nextLevel.id} requestId=$requestId prepareMs=$prepareElapsedMs repo=${preparedRepo.diagnosticSnapshot()}",
                    )
                    repoState = preparedRepo
                    outputLines = message
                    levelPending = false
                    // Clears the field again so anything typed during preparation is dropped once
                    // the level is ready.
                    clearCommandInput(bumpVersion = true)
                    val totalElapsedMs = elapsedMillisSince(loadStartTime)
                    AppLog.d(
                        "GitHugApp",
                        "Background prepare applied index=$index id=${nextLevel.id} requestId=$requestId totalMs=$totalElapsedMs",
                    )
                } else {
                    AppLog.d(
                        "GitHugApp",
                        "Background prepare discarded index=$index id=${nextLevel.id} requestId=$requestId activeRequestId=$activeLevelLoadRequestId prepareMs=$prepareElapsedMs",
                    )
                }
            }
        } else {
            // Clearing the flag here also ends the pending state of an earlier background load,
            // whose result will be discarded because the request id changed above.
            levelPending = false
            val prepareStartTime = System.nanoTime()
            repoState = runtime.prepareLevel(nextLevel)
            val prepareElapsedMs = elapsedMillisSince(prepareStartTime)
            AppLog.d(
                "GitHugApp",
                "Synchronous prepare applied index=$index id=${nextLevel.id} prepareMs=$prepareElapsedMs",
            )
        }

        // Weights for the new level assume one output line, no suggestions panel and no hint;
        // assigned directly, so they are not saved.
        paneLayout = paneLayout.copy(
            weights = paneLayout.weights + recommendedPaneWeights(
                recommendedPaneHeights(
                    nextLevel,
                    levels.size,
                    1,
                    screenHeightDp,
                    false,
                    null,
                ),
            ),
        )
        val returnElapsedMs = elapsedMillisSince(loadStartTime)
        AppLog.d(
            "GitHugApp",
            "Level load returned index=$index id=${nextLevel.id} requestId=$requestId durationMs=$returnElapsedMs preparing=$levelPending",
        )
    }

    // Single place where any command outcome is applied: terminal commands, editor saves and git
    // editor saves all end here. It validates only when nothing is open, appends output and either
    // advances to the next incomplete level, finishes the game, or stays on the level with the new
    // repo.
    fun applyCommandResult(
        attemptedCommand: String,
        newRepo: RepoState,
        newOutputLines: List<String>,
        updateInput: Boolean,
    ) {
        val commandResultStartTime = System.nanoTime()
        // Levels are not validated while an editor or an interactive git session is open.
        val validationBlockedByEditor = editorState != null || gitMessageEditorState != null || newRepo.nativeGitSession != null
        // The validator is not called at all while validation is blocked.
        val solvedNow = !validationBlockedByEditor &&
            currentLevel.validator(newRepo, attemptedCommand)
        // Solving an already completed level updates the repo and output but shows no solved lines
        // and does not advance.
        val alreadyCompleted = currentLevel.id in completedLevelIds
        AppLog.d(
            "GitHugApp",
            "Command='$attemptedCommand' level=${currentLevel.id} solved=$solvedNow validationBlockedByEditor=$validationBlockedByEditor alreadyCompleted=$alreadyCompleted completedBefore=${completedLevelIds.sorted()} outputLineCount=${newOutputLines.size} repo=${newRepo.diagnosticSnapshot()}",
        )
        val updatedOutput = buildList {
            addAll(outputLines)
            // updateInput is false for editor saves and interactive session answers, so no new "$
            // command" line is added.
            if (updateInput) add("$ $attemptedCommand")
            addAll(newOutputLines)
            if (solvedNow && alreadyCompleted.not()) {
                add("")
                add("👍 Level solved: ${currentLevel.title}")
                // The count is read before the set is updated, hence + 1. Example: 4 of 10 done,
                // solving a new one prints 5/10.
                add("Nice. ${completedLevelIds.size + 1}/${levels.size} levels complete.")
            }
        }

        if (solvedNow && alreadyCompleted.not()) {
            val updatedCompleted = completedLevelIds + currentLevel.id
            completedLevelIds = updatedCompleted
            celebration = currentLevel.title
            // Searches from the start of the list, not from the current level. Example: completed
            // {L1, L3} and solving L2 moves to L4; if L1 were still open it would go back to L1.
            val nextIncomplete = levels.indexOfFirst { it.id !in updatedCompleted }
            if (nextIncomplete >= 0) {
                val nextLevelId = levels[nextIncomplete].id
                AppLog.d(
                    "GitHugApp",
                    "Level solved ${currentLevel.id}; advancing to next incomplete index=$nextIncomplete id=$nextLevelId",
                )
                // The next level's id is saved as the resume point before loadLevel switches to
                // it.
                scope.launch { persistProgress(updatedCompleted, nextLevelId) }
                // Loading synchronously with the solved output as its message keeps the command's
                // output and the solved lines shown, and keepLastCommand keeps the solving command.
                loadLevel(nextIncomplete, message = updatedOutput, keepLastCommand = true)
            } else {
                AppLog.d("GitHugApp", "All levels completed")
                // With nothing left, the last level's id is saved and the solving repo stays on
                // screen.
                scope.launch { persistProgress(updatedCompleted, levels.lastOrNull()?.id) }
                repoState = newRepo
                val finalOutput = updatedOutput + listOf("🏁 All Githug levels completed.")
                outputLines = finalOutput
                clearCommandInput()
                lastCommand = null
                applyRecommendedPaneWeights(
                    persist = false,
                    outputLineCount = terminalOutputLineCount(finalOutput),
                )
            }
        } else {
            AppLog.d("GitHugApp", "Staying on level=${currentLevel.id}")
            // Not solved, blocked, or already completed: the level stays and only repo and output
            // change.
            repoState = newRepo
            outputLines = updatedOutput
            applyRecommendedPaneWeights(
                persist = false,
                outputLineCount = terminalOutputLineCount(updatedOutput),
            )
        }
        val commandResultElapsedMs = elapsedMillisSince(commandResultStartTime)
        AppLog.d(
            "GitHugApp",
            "Command result applied level=${currentLevel.id} solved=$solvedNow durationMs=$commandResultElapsedMs",
        )
    }

    // Opens the visual editor dialog. A blank path skips the file read and opens an empty buffer.
    // When reading the file returns output lines, those lines are shown and no editor state is
    // created. The same path is passed twice to TextEditorState; saveEditor later reads its
    // saveAsPath.
    fun openEditor(invocation: VisualEditorInvocation) {
        val path = invocation.path.orEmpty()
        val (content, openerOutput) = if (path.isBlank()) {
            "" to emptyList<String>()
        } else {
            runtime.readEditorFile(currentLevel, repoState, path)
        }
        val updatedOutput = buildList {
            addAll(outputLines)
            add("$ ${invocation.command}")
            addAll(openerOutput)
            if (openerOutput.isEmpty()) {
                add("Opened ${invocation.editor} editor${if (path.isBlank()) "" else " for $path"}")
            }
        }
        outputLines = updatedOutput
        if (openerOutput.isEmpty()) {
            editorState = TextEditorState(
                invocation.editor,
                invocation.command,
                path,
                content,
                path,
            )
        }
        applyRecommendedPaneWeights(
            persist = false,
            outputLineCount = terminalOutputLineCount(updatedOutput),
        )
    }

    // Shows the help text for the topic in the man page dialog and records the command and an
    // "opened" line in the output.
    fun openManPage(invocation: GitHelpInvocation) {
        val content = runtime.gitManPage(currentLevel, repoState, invocation.topic)
        val updatedOutput = buildList {
            addAll(outputLines)
            add("$ ${invocation.command}")
            add("Opened git help viewer for ${invocation.topic}")
        }
        outputLines = updatedOutput
        manPageState = ManPageState(invocation.topic, content)
        applyRecommendedPaneWeights(
            persist = false,
            outputLineCount = terminalOutputLineCount(updatedOutput),
        )
    }

    // The initial content is stored both inside the copied invocation and as the editable content,
    // so the save step sends the invocation and the edited text together. Only REBASE_TODO gets
    // the rebase label.
    fun openGitMessageEditor(invocation: GitEditorInvocation) {
        val initialContent = runtime.gitEditorInitialContent(currentLevel, repoState, invocation)
        val label = when (invocation.kind) {
            GitEditorCommandKind.REBASE_TODO -> "Opened Git rebase editor"
            else -> "Opened Git message editor"
        }
        val updatedOutput = buildList {
            addAll(outputLines)
            add("$ ${invocation.command}")
            add(label)
        }
        outputLines = updatedOutput
        gitMessageEditorState = GitMessageEditorState(
            invocation.copy(initialContent = initialContent),
            initialContent,
        )
        applyRecommendedPaneWeights(
            persist = false,
            outputLineCount = terminalOutputLineCount(updatedOutput),
        )
    }

    // A missing editor or a blank save path does nothing, and the dialog stays open.
    fun saveEditor() {
        val currentEditor = editorState ?: return
        val path = currentEditor.saveAsPath.trim()
        if (path.isBlank()) return
        val (newRepo, saveOutput) = runtime.writeEditorFile(
            currentLevel,
            repoState,
            path,
            currentEditor.content,
        )
        // The editor is closed before applyCommandResult, because an open editorState would block
        // level validation.
        editorState = null
        applyCommandResult(
            attemptedCommand = currentEditor.originalCommand,
            newRepo = newRepo,
            newOutputLines = saveOutput,
            updateInput = false,
        )
    }

    // Runs the git editor command with the edited text and applies its repo and output.
    fun saveGitMessageEditor() {
        val currentEditor = gitMessageEditorState ?: return
        val result = runtime.executeGitEditorCommandWithResult(
            currentLevel,
            repoState,
            currentEditor.invocation,
            currentEditor.content,
        )
        // A chained next editor replaces the current one before applyCommandResult, so when one
        // exists validation stays blocked until the chain ends.
        gitMessageEditorState = result.nextEditor?.let { next ->
            GitMessageEditorState(next.invocation, next.content)
        }
        applyCommandResult(
            attemptedCommand = currentEditor.invocation.command,
            newRepo = result.repo,
            newOutputLines = result.outputLines,
            updateInput = false,
        )
    }

    // Handles a submitted line. It stops early on blank input outside an interactive session and
    // while a level is preparing, then hides hints and the help overlay, records and clears the
    // input, and sends the line to the first handler that accepts it.
    fun runCommand() {
        val commandSubmitStartTime = System.nanoTime()
        val rawText = commandInput.text
        val rawCommand = rawText.trim()
        // A blank line is still an answer for a running interactive git session.
        if (rawCommand.isBlank() && repoState.nativeGitSession == null) return
        // During preparation the attempt is answered with a notice line and the input is cleared;
        // nothing is executed or added to history.
        if (levelPending) {
            AppLog.d(
                "GitHugApp",
                "Command blocked while preparing level=${currentLevel.id} raw='$rawCommand'",
            )
            outputLines = outputLines + "Still preparing ${currentLevel.title}. Try again in a moment."
            clearCommandInput(bumpVersion = true)
            applyRecommendedPaneWeights(
                persist = false,
                outputLineCount = terminalOutputLineCount(outputLines),
            )
            return
        }
        val attemptedLevelId = currentLevel.id
        val interactiveSessionActive = repoState.nativeGitSession != null
        AppLog.d(
            "GitHugApp",
            "Command submitted level=$attemptedLevelId raw='$rawCommand' interactive=$interactiveSessionActive repo=${repoState.diagnosticSnapshot()}",
        )
        showHelpOverlay = false
        showInputHint = false
        showDescriptionHint = false
        // lastCommand keeps the untrimmed text, while history and execution use the trimmed form.
        lastCommand = rawText
        clearCommandInput(bumpVersion = true)
        // The IME may send the submitted text again into the cleared field; that echo is ignored.
        suppressedImeEcho = rawText
        // Interactive answers and an exact repeat of the newest entry are not stored. Example:
        // running "git status" twice adds it once.
        if (interactiveSessionActive.not() && commandHistory.lastOrNull() != rawCommand) {
            commandHistory = commandHistory + rawCommand
        }
        historyIndex = -1
        historyDraft = ""
        // The three parsers are tried in this order and the first match wins; only a line matching
        // none of them reaches runtime.execute.
        when (val invocation = parseVisualEditorInvocation(rawCommand)) {
            null -> Unit
            else -> {
                openEditor(invocation)
                return
            }
        }
        when (val invocation = parseGitHelpInvocation(rawCommand)) {
            null -> Unit
            else -> {
                openManPage(invocation)
                return
            }
        }
        when (val invocation = parseGitEditorInvocation(rawCommand)) {
            null -> Unit
            else -> {
                openGitMessageEditor(invocation)
                return
            }
        }
        // Runs on the calling thread, unlike the background level prepare.
        val (newRepo, newOutputLines) = runtime.execute(currentLevel, repoState, rawCommand)
        applyCommandResult(
            attemptedCommand = rawCommand,
            newRepo = newRepo,
            newOutputLines = newOutputLines,
            updateInput = !interactiveSessionActive,
        )
        val commandElapsedMs = elapsedMillisSince(commandSubmitStartTime)
        AppLog.d(
            "GitHugApp",
            "Command handling finished level=$attemptedLevelId raw='$rawCommand' durationMs=$commandElapsedMs",
        )
    }

    // Places the caret at the end of the new text.
    fun setCommandText(value: String) {
        commandInput = TextFieldValue(value, selection = TextRange(value.length))
    }

    // Collapses any selection to a caret moved from the selection start and clamped to the text.
    // Example: text "git" with caret at 3 and delta +1 stays at 3.
    fun moveCursor(delta: Int) {
        val start = (commandInput.selection.start + delta).coerceIn(0, commandInput.text.length)
        commandInput = commandInput.copy(selection = TextRange(start))
    }

    // The first press saves the draft and jumps to the newest entry; later presses go older and
    // stop at index 0. Example: history [a, b, c] gives c, b, a, a.
    fun historyUp() {
        if (commandHistory.isEmpty()) return
        if (historyIndex == -1) {
            historyDraft = commandInput.text
            historyIndex = commandHistory.lastIndex
        } else {
            historyIndex = (historyIndex - 1).coerceAtLeast(0)
        }
        setCommandText(commandHistory[historyIndex])
    }

    // Does nothing unless browsing; stepping past the newest entry restores the draft and leaves
    // history mode.
    fun historyDown() {
        if (commandHistory.isEmpty() || historyIndex == -1) return
        if (historyIndex >= commandHistory.lastIndex) {
            historyIndex = -1
            setCommandText(historyDraft)
        } else {
            historyIndex += 1
            setCommandText(commandHistory[historyIndex])
        }
    }

    // Completes the word that ends at the caret, leaving text after the caret untouched. Example:
    // "git chec" with the caret at the end gives tokenStart 4 and token "chec".
    fun tabComplete() {
        val cursor = commandInput.selection.start.coerceIn(0, commandInput.text.length)
        val beforeCursor = commandInput.text.substring(0, cursor)
        val tokenStart = beforeCursor.lastIndexOf(' ') + 1
        val token = commandInput.text.substring(tokenStart, cursor)
        // True when the first word before the caret is exactly "cd"; then an empty token is still
        // completed, so candidates can be listed for a bare "cd ".
        val isCdCommand = beforeCursor.trimStart().substringBefore(' ') == "cd"
        if (token.isBlank() && !isCdCommand) return
        val commands = runtime.completionCandidates(currentLevel, repoState, isCdCommand)
        // Candidates are narrowed using the text before the token as context.
        val contextualCommands = contextualCompletionCandidates(
            commands,
            beforeCursor.substring(0, tokenStart),
            token,
            isCdCommand,
        )
        if (contextualCommands.isEmpty()) return
        val completion = when {
            contextualCommands.size == 1 -> contextualCommands.first()
            else -> commonPrefix(contextualCommands)
        }
        // When the completion would not change the token and several candidates remain, all of
        // them are printed on one line instead.
        if (completion == token && contextualCommands.size > 1) {
            val updatedOutput = outputLines + "completion> ${contextualCommands.joinToString(" ")}"
            outputLines = updatedOutput
            applyRecommendedPaneWeights(
                persist = false,
                outputLineCount = terminalOutputLineCount(updatedOutput),
            )
            return
        }
        // The token is replaced by the completion and the caret is placed at its end.
        val newText = commandInput.text.replaceRange(tokenStart, cursor, completion)
        val newCursor = tokenStart + completion.length
        commandInput = TextFieldValue(text = newText, selection = TextRange(newCursor))
    }

    // Appends the runtime's command reference to the output and resizes the panes for it without
    // saving.
    fun showCommandHelp() {
        val updatedOutput = outputLines + runtime.commandReferenceLines()
        outputLines = updatedOutput
        applyRecommendedPaneWeights(
            persist = false,
            outputLineCount = terminalOutputLineCount(updatedOutput),
        )
    }

    // Opens the diagnostic dialog after seven taps within 15 seconds. Taps older than 15 000 ms
    // are dropped each time. Example: taps at 0, 2, 4, 6, 8, 10 and 12 s all fall in the window,
    // so the seventh opens it and the list is emptied.
    fun registerHeaderTap() {
        val now = SystemClock.elapsedRealtime()
        val recent = (diagnosticTapTimestamps + now).filter { now - it <= 15_000L }
        if (recent.size >= 7) {
            diagnosticTapTimestamps = emptyList()
            showDiagnosticDialog = true
        } else {
            diagnosticTapTimestamps = recent
        }
    }

    // Window insets are zeroed here because the bottom inset is computed above and passed on to
    // CommandScreen as bottomInset.
    Scaffold(
        containerColor = appBackground,
        contentWindowInsets = WindowInsets(0.dp),
    ) { innerPadding ->
        CommandScreen(
            padding = innerPadding,
            appBackground = appBackground,
            bottomInset = bottomInset,
            currentLevel = currentLevel,
            currentLevelIndex = currentLevelIndex,
            levels = levels,
            completedLevelIds = completedLevelIds,
            repoState = repoState,
            outputLines = outputLines,
            outputScrollState = outputScrollState,
            commandInput = commandInput,
            inputFieldVersion = inputFieldVersion,
            lastCommand = lastCommand,
            paneLayout = paneLayout,
            activeDetailPanel = activeDetailPanel,
            visibleHint = visibleHint,
            hintRevealCount = hintRevealCount,
            showHelpOverlay = showHelpOverlay,
            showHelpOnStart = showHelpOnStart,
            showInputHint = showInputHint,
            showDescriptionHint = showDescriptionHint,
            diagnosticSkinEnabled = diagnosticSkinEnabled,
            commandInputBounds = commandInputBounds,
            exerciseBounds = exerciseBounds,
            onCommandInputChange = CommandInputChangeListener(suppressedImeEchoState, commandInputState, showInputHintState, showDescriptionHintState, showHelpOverlayState),
            onRunCommand = { runCommand() },
            onPreviousCommand = { historyUp() },
            onNextCommand = { historyDown() },
            onCursorLeft = { moveCursor(-1) },
            onCursorRight = { moveCursor(1) },
            onCompleteCommand = { tabComplete() },
            onRunCommandHelp = { showCommandHelp() },
            onResetLevel = { resetCurrentLevel() },
            onSelectLevel = { index -> loadLevel(index, background = true) },
            onDetailPanelChange = { panel ->
                activeDetailPanel = panel
                applyRecommendedPaneWeights()
            },
            onHintRevealCountChange = { hintRevealCount = it },
            onVisibleHintChange = { visibleHint = it },
            onShowControls = { showHelpOverlay = true },
            onCloseHelp = HelpOverlayDismiss(showHelpOverlayState),
            onDismissAndSaveHelp = HelpOverlayDismissAndSave(scope, showHelpOverlayState, progressStore, showHelpOnStartState),
            onShowHelpOnStartChange = ShowHelpOnStartSetter(showHelpOnStartState),
            onDismissInputHint = { showInputHint = false },
            onDismissDescriptionHint = { showDescriptionHint = false },
            onHeaderTap = { registerHeaderTap() },
            onPaneLayoutChange = { transform -> updatePaneLayout(transform) },
            onCommandInputBoundsChange = PromptBoundsListener(commandInputBoundsState),
            onExerciseBoundsChange = ExerciseBoundsHandler(exerciseBoundsState),
        )
    }

    // The editor dialog exists only while editorState is set; its close action also receives the
    // output holder.
    editorState?.let { editor ->
        TextEditorDialog(
            editor,
            TextEditorContentChange(editor, editorStateState),
            TextEditorSaveAsPathChange(editor, editorStateState),
            TextEditorCloseAction(outputState, editorStateState),
            { saveEditor() },
        )
    }

    // Shown only while a git message editor is open; saving may replace it with a chained editor
    // instead of closing it.
    gitMessageEditorState?.let { gitEditor ->
        GitMessageEditorDialog(
            gitEditor,
            GitMessageContentChange(gitEditor, gitMessageEditorStateState),
            GitMessageCloseAction(outputState, gitMessageEditorStateState),
            { saveGitMessageEditor() },
        )
    }

    // Closing the viewer only clears its state; the output keeps the "opened" line.
    manPageState?.let { page ->
        ManPageDialog(page, { manPageState = null })
    }

    // Toggling here switches between the diagnostic and normal app background.
    if (showDiagnosticDialog) {
        DiagnosticSkinDialog(
            diagnosticSkinEnabled,
            { diagnosticSkinEnabled = it },
            { showDiagnosticDialog = false },
        )
    }

    // Cleared after two seconds by the celebration LaunchedEffect.
    celebration?.let { title ->
        SolvedCelebrationOverlay(title)
    }
}
