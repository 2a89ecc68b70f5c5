/*
 * Checks every sample level from end to end. levelDiagnostics prepares a level once for its setup
 * predicates, then calls caseResult for each positive and negative test case, and caseResult
 * replays the case on its own preparation and compares the validator's verdict with the expected
 * one. DiagnosticsScreen runs the levels one at a time on Dispatchers.Default and appends each
 * level's results to a snapshot list, so the total line and the result lines recompose as levels
 * finish. launchedFromDiagnosticsIntent reads the boolean extra from the hosting Activity's
 * intent.
 */
package solutions.tretter.githugandroid

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Boolean intent extra that starts MainActivity on the diagnostics screen in a debug build, e.g.
 * `am start -n solutions.tretter.githugandroid/.MainActivity --ez solutions.tretter.githugandroid.DIAGNOSTICS true`.
 */
const val DiagnosticsIntentExtra = "solutions.tretter.githugandroid.DIAGNOSTICS"

/**
 * Yields false when the context is not an Activity, when the activity has no intent, or when the
 * extra is missing; the comparison with true turns the nullable chain into a plain Boolean.
 */
@Composable
internal fun launchedFromDiagnosticsIntent(): Boolean =
    (LocalContext.current as? Activity)?.intent?.getBooleanExtra(DiagnosticsIntentExtra, false) == true

/**
 * failureMessage is set only for failed setup checks; test-case results never carry one.
 */
internal data class DiagnosticResult(val name: String, val passed: Boolean, val failureMessage: String? = null)

/**
 * Runs every level's setup checks, test cases and negative test cases against a fresh
 * preparation each, in the background, and lists one line per check as the levels finish.
 */
@Composable
internal fun DiagnosticsScreen() {
    val context = LocalContext.current
    /**
     * Keyed on the context, so recompositions reuse one runtime and the LaunchedEffect keyed on it
     * is not restarted.
     */
    val runtime = remember(context) { GitRepositoryRuntime(context.applicationContext) }
    /**
     * Without native git, no level is prepared and only the runtime's message is shown.
     */
    if (!runtime.isNativeGitAvailable) {
        MissingNativeGitScreen(runtime.unavailableMessage())
        return
    }
    val results = remember { mutableStateListOf<DiagnosticResult>() }
    var finished by remember { mutableStateOf(false) }
    /**
     * Runs once per runtime instance. The levels run one after another, and if the screen leaves
     * composition the effect is cancelled, so the total may stop short of Done.
     */
    LaunchedEffect(runtime) {
        for (level in sampleLevels()) {
            // withContext resumes on the effect's own dispatcher before the append, so the state
            // list is changed there rather than on a worker thread. Each level adds all of its
            // results at once.
            results += withContext(Dispatchers.Default) { levelDiagnostics(runtime, level) }
        }
        finished = true
    }
    /**
     * Counted over the results so far; with nine results of which seven passed, the line reads
     * "Running: 7 of 9 checks passed".
     */
    val passed = results.count { it.passed }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DiagnosticAppBackground)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(10.dp),
    ) {
        Text(
            "${if (finished) "Done" else "Running"}: $passed of ${results.size} checks passed",
            color = TextPrimary,
            modifier = Modifier.testTag("diagnostics-total"),
        )
        Text(
            buildAnnotatedString {
                // One line per result, separated by newlines; the test splits on these lines and
                // expects each one to begin with "PASS " or "FAIL ".
                results.forEachIndexed { index, result ->
                    if (index > 0) append('\n')
                    withStyle(SpanStyle(color = if (result.passed) Success else Color(0xFFFF6E6E))) {
                        append((if (result.passed) "PASS " else "FAIL ") + result.name)
                        // Only failed setup checks have a message to append after the dash.
                        result.failureMessage?.let { append(" - $it") }
                    }
                }
            },
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.testTag("diagnostics-results"),
        )
    }
}

/**
 * All setup checks share one preparation, while every test case gets its own inside caseResult.
 * The results come in the order setup, positive, negative.
 */
internal fun levelDiagnostics(runtime: GitRepositoryRuntime, level: Level): List<DiagnosticResult> = buildList {
    val prepared = runtime.prepareLevel(level)
    for (check in level.setupChecks) {
        val passed = check.predicate(prepared)
        // takeUnless keeps the check's failure message only when the predicate returned false.
        add(DiagnosticResult("${level.id} setup: ${check.name}", passed, check.failureMessage.takeUnless { passed }))
    }
    for (case in level.testCases) {
        add(caseResult(runtime, level, case, expectAccepted = true))
    }
    for (case in level.negativeTestCases) {
        add(caseResult(runtime, level, case, expectAccepted = false))
    }
}

/** Runs the commands in order on a fresh preparation; the validator judges the last command. */
private fun caseResult(
    runtime: GitRepositoryRuntime,
    level: Level,
    case: LevelTestCase,
    expectAccepted: Boolean,
): DiagnosticResult {
    // A fresh preparation for each case keeps one case's commands from leaking into the next.
    var repo = runtime.prepareLevel(level)
    for (command in case.commands) {
        // Only the new repo state is kept from the pair execute returns; the command's output is
        // not checked.
        repo = runtime.execute(level, repo, command).first
    }
    // A case with no commands is judged on the prepared state, with "" as the last command.
    val accepted = level.validator(repo, case.commands.lastOrNull().orEmpty())
    // A negative case passes when the validator rejects it, because only agreement with
    // expectAccepted counts.
    return DiagnosticResult("${level.id} ${if (expectAccepted) "test" else "negative"}: ${case.name}", accepted == expectAccepted)
}
