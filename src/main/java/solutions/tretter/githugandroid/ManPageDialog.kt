package solutions.tretter.githugandroid

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.imePadding
import kotlin.text.lines

@Composable
fun ManPageDialog(
    state: ManPageState,
    onClose: () -> Unit,
) {
    // The query and selection reset whenever different content is shown.
    var searchQuery by remember(state.content) { mutableStateOf("") }
    var selectedMatch by remember(state.content) { mutableStateOf(0) }
    var contentViewportSize by remember { mutableStateOf(IntSize.Zero) }
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    val lines = remember(state.content) { state.content.lines() }
    val matches = remember(searchQuery, lines) {
        // A blank query yields no matches instead of a match at every position.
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
                    found.add(ManPageMatch(start, start + searchQuery.length, lineIndex, index))
                    // Advance past the whole match so matches never overlap: "aaaa" searched for
                    // "aa" gives hits at 0 and 2. The floor of 1 keeps an empty query from looping
                    // forever on the same index.
                    startIndex = index + searchQuery.length.coerceAtLeast(1)
                }
                // Example: lines "ab" and "cd" give the second line an offset of 3.
                lineOffset += line.length + 1
            }
            found
        }
    }
    val matchCount = matches.size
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
    LaunchedEffect(searchQuery, matchCount) {
        // Keeps the selection valid when the match count shrinks. With no matches it stays at 0.
        selectedMatch = selectedMatch.coerceIn(0, (matchCount - 1).coerceAtLeast(0))
    }
    // Keyed on the layout and viewport as well as the selection, so the scroll retries once the
    // text has been measured.
    LaunchedEffect(selectedMatch, matches, textLayoutResult, contentViewportSize) {
        val match = matches.getOrNull(selectedMatch) ?: return@LaunchedEffect
        val layout = textLayoutResult ?: return@LaunchedEffect
        val bounds = layout.getBoundingBox(match.start)
        // The match end is exclusive, so the last character sits at end - 1. The clamp keeps a
        // zero-length match on its start character.
        val endBounds = layout.getBoundingBox((match.end - 1).coerceAtLeast(match.start))
        val viewportWidth = contentViewportSize.width.takeIf { it > 0 } ?: 0
        val viewportHeight = contentViewportSize.height.takeIf { it > 0 } ?: 0
        // Centres the match in the viewport. Before the viewport is measured its size is 0, so the
        // target is the match centre itself.
        val targetX = ((bounds.left + endBounds.right) / 2f) - viewportWidth / 2f
        val targetY = ((bounds.top + endBounds.bottom) / 2f) - viewportHeight / 2f
        // Targets above the match's natural position or past the content edge are clamped into the
        // valid scroll range.
        val scrollY = targetY.toInt().coerceIn(0, verticalScrollState.maxValue)
        val scrollX = targetX.toInt().coerceIn(0, horizontalScrollState.maxValue)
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
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.86f)
                .imePadding(),
            shape = RoundedCornerShape(8.dp),
            color = panelPrimary,
        ) {
            // The label is 1-based and shows 0 when there are no matches.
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
