/*
 * Shows a man page in a full-width dialog with a case-insensitive search that highlights every hit
 * and scrolls the selected hit to the centre of the view. ManPageDialog owns all the state. It
 * splits the content into lines, finds matches as absolute character ranges, builds the coloured
 * text, clamps the selection, and drives both scroll states from the measured text layout and
 * viewport size. ManPageDialogContent holds no state of its own; it draws the header, the search
 * row and the scrolling page, and reports query edits, selection changes, viewport size and text
 * layout back through callbacks. The counter it receives is 1-based, and it turns it back into a
 * zero-based index for the previous and next buttons.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.imePadding

/**
 * Holds the dialog's state and passes it down to ManPageDialogContent; both the Close button and a
 * dismiss request call onClose.
 */
@Composable
fun ManPageDialog(
    state: ManPageState,
    onClose: () -> Unit,
) {
    // Keyed on the content, so a different page clears the query and the selection; the viewport
    // size and layout below are not keyed and are kept.
    var searchQuery by remember(state.content) { mutableStateOf("") }
    var selectedMatch by remember(state.content) { mutableStateOf(0) }
    var contentViewportSize by remember { mutableStateOf(IntSize.Zero) }
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    val lines = remember(state.content) { state.content.lines() }
    // Recomputed only when the query or the split lines change. The search runs line by line, so a
    // query that spans a line break never matches.
    val matches = remember(searchQuery, lines) {
        // A blank query, including one made only of spaces, gives no matches instead of a hit at
        // every position.
        if (searchQuery.isBlank()) {
            emptyList()
        } else {
            val found = mutableListOf<ManPageMatch>()
            // Offsets into the full content; each line break counts as one character.
            var lineOffset = 0
            lines.forEachIndexed { lineIndex, line ->
                var startIndex = 0
                while (startIndex <= line.length) {
                    val index = line.indexOf(searchQuery, startIndex, ignoreCase = true)
                    if (index == -1) break
                    val start = lineOffset + index
                    // Records the absolute range, the line index and the column within that line.
                    // For example, lines "foo" and "xab" with query "ab" give a lineOffset of 4
                    // and column 1, so the range is 5 until 7.
                    found.add(ManPageMatch(start, start + searchQuery.length, lineIndex, index))
                    // Searching resumes after the whole hit, so matches never overlap: "aa" in
                    // "aaaa" gives columns 0 and 2, not three hits.
                    startIndex = index + searchQuery.length.coerceAtLeast(1)
                }
                lineOffset += line.length + 1
            }
            found
        }
    }
    val matchCount = matches.size
    // Rebuilt on every selection change so that only the selected match is white on red; all other
    // matches are black on yellow.
    val highlightedContent = remember(state.content, matches, selectedMatch) {
        buildAnnotatedString {
            append(state.content)
            matches.forEachIndexed { index, match ->
                addStyle(
                    style = SpanStyle(
                        background = if (index == selectedMatch) Color(0xFFD32F2F) else Color(0xFFFFEB3B),
                        color = if (index == selectedMatch) Color.White else Color.Black,
                    ),
                    start = match.start,
                    end = match.end,
                )
            }
        }
    }
    // Keeps the selection in range when the count shrinks: with 3 matches a selection of 5 becomes
    // 2, and with no matches it becomes 0.
    LaunchedEffect(searchQuery, matchCount) {
        selectedMatch = selectedMatch.coerceIn(0, (matchCount - 1).coerceAtLeast(0))
    }
    // Relaunches whenever the selection, the matches, the layout or the viewport change, which
    // cancels any scroll still animating.
    LaunchedEffect(selectedMatch, matches, textLayoutResult, contentViewportSize) {
        val match = matches.getOrNull(selectedMatch) ?: return@LaunchedEffect
        // Does nothing until there is a match to show and the text has been laid out.
        val layout = textLayoutResult ?: return@LaunchedEffect
        val bounds = layout.getBoundingBox(match.start)
        // Uses the box of the last character; for an empty range it falls back to the first
        // character.
        val endBounds = layout.getBoundingBox((match.end - 1).coerceAtLeast(match.start))
        // A viewport that has not been measured counts as 0, so the target is the match's own
        // midpoint rather than a centred position.
        val viewportWidth = contentViewportSize.width.takeIf { it > 0 } ?: 0
        val viewportHeight = contentViewportSize.height.takeIf { it > 0 } ?: 0
        val targetX = ((bounds.left + endBounds.right) / 2f) - viewportWidth / 2f
        // Centres the match's midpoint: a top of 400, a bottom of 420 and a 300 px viewport give
        // 410 minus 150, a target of 260.
        val targetY = ((bounds.top + endBounds.bottom) / 2f) - viewportHeight / 2f
        // Clamped to the scrollable range, so a match near an edge stays off-centre instead of
        // scrolling past the content.
        val scrollY = targetY.toInt().coerceIn(0, verticalScrollState.maxValue)
        val scrollX = targetX.toInt().coerceIn(0, horizontalScrollState.maxValue)
        // animateScrollTo suspends, so the vertical scroll finishes before the horizontal one
        // starts.
        verticalScrollState.animateScrollTo(
            scrollY,
        )
        horizontalScrollState.animateScrollTo(
            scrollX,
        )
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // With the platform default width turned off, the surface can fill the screen width;
        // imePadding keeps it above the keyboard.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.86f)
                .imePadding(),
            shape = RoundedCornerShape(8.dp),
            color = PanelPrimary,
        ) {
            // The counter is passed 1-based and is 0 when there are no matches. Editing the query
            // also resets the selection to the first match.
            ManPageDialogContent(
                currentMatchNumber = if (matchCount == 0) 0 else selectedMatch + 1,
                matchCount = matchCount,
                matchQuery = searchQuery,
                state = state,
                horizontalScrollState = horizontalScrollState,
                verticalScrollState = verticalScrollState,
                onClose = onClose,
                onMatchQueryChange = {
                    searchQuery = it
                    selectedMatch = 0
                },
                onSelectedMatchChange = { selectedMatch = it },
                onContentViewportSizeChange = { contentViewportSize = it },
                highlightedContent = highlightedContent,
                onTextLayoutResult = { textLayoutResult = it },
            )
        }
    }
}

/**
 * Body of the man page dialog: the topic with a close button, the search field with the match
 * counter and previous/next buttons, and the highlighted page, which scrolls both ways.
 */
@Composable
private fun ManPageDialogContent(
    currentMatchNumber: Int,
    matchCount: Int,
    matchQuery: String,
    state: ManPageState,
    horizontalScrollState: ScrollState,
    verticalScrollState: ScrollState,
    onClose: () -> Unit,
    onMatchQueryChange: (String) -> Unit,
    onSelectedMatchChange: (Int) -> Unit,
    onContentViewportSizeChange: (IntSize) -> Unit,
    highlightedContent: AnnotatedString,
    onTextLayoutResult: (TextLayoutResult) -> Unit,
) {
    // The counter is 1-based, so the selected index is one less. With no matches it is unused.
    val selectedMatch = currentMatchNumber - 1
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes all the free width, which pushes the Close button to the end of the
            // row.
            Text(
                state.topic,
                modifier = Modifier.weight(1f),
                color = TextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = onClose, modifier = Modifier.testTag("man-page-close")) {
                Text("Close", color = Accent)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = matchQuery,
                onValueChange = onMatchQueryChange,
                modifier = Modifier
                    .weight(1f)
                    .testTag("man-page-search"),
                label = { Text("Search") },
                singleLine = true,
            )
            // Reads, for example, "2/5", or "0/0" when nothing matches.
            Text(
                "$currentMatchNumber/$matchCount",
                modifier = Modifier.testTag("man-page-match-count"),
                color = TextSecondary,
            )
            // Gets the count and the zero-based index; any selection it makes comes back through
            // onSelectedMatchChange.
            TextButton(
                onClick = ManPageDialogPreviousMatch(matchCount, selectedMatch, onSelectedMatchChange),
                modifier = Modifier.testTag("man-page-previous"),
            ) { Text("Prev", color = Accent) }
            TextButton(
                onClick = ManPageDialogNextMatch(matchCount, selectedMatch, onSelectedMatchChange),
                modifier = Modifier.testTag("man-page-next"),
            ) { Text("Next", color = Accent) }
        }
        // The viewport is measured inside the padding, so its size matches the scrolled area the
        // selected match is centred in.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(TerminalBackground, RoundedCornerShape(6.dp))
                .padding(10.dp)
                .onSizeChanged(ManPageDialogViewportSize(onContentViewportSizeChange))
                .horizontalScroll(horizontalScrollState)
                .verticalScroll(verticalScrollState),
        ) {
            // Gets the highlighted text and the callback that stores the layout the scroll effect
            // in ManPageDialog reads; the value it returns is invoked here.
            ManPageDialogHighlightedContent(highlightedContent, onTextLayoutResult)()
        }
    }
}
