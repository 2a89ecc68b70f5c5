/*
 * Renders a terminal-style pane made of four parts: a scrollable, selectable output log colored
 * line by line, a bar of special keys, an optional hint bubble and a single-line prompt field.
 * TerminalPane holds no command text of its own. It receives the output list and the current
 * TextFieldValue, and it forwards every edit, key and button press to the caller's callbacks,
 * which must supply the new value. Raising inputFieldVersion scrolls the log back to its left
 * edge, requests focus again and rebuilds the text field through key(). The log's height grows
 * with its line count up to a cap, and each change in line count scrolls it to the end.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Splits every entry at its line breaks, so a multi-line string becomes several display lines; for
 * example ["a\nb", "c"] gives ["a", "b", "c"], and an empty string still yields one empty line.
 */
internal fun terminalOutputDisplayLines(output: List<String>): List<String> =
    output.flatMap { it.lines() }

/**
 * Never reports less than 1, so [] gives 1 and ["x\ny"] gives 2.
 */
internal fun terminalOutputLineCount(output: List<String>): Int =
    terminalOutputDisplayLines(output).size.coerceAtLeast(1)

@Composable
internal fun TerminalPane(
    output: List<String>,
    inputFieldVersion: Int,
    commandInput: TextFieldValue,
    showInputHint: Boolean,
    onInputHintDismiss: () -> Unit,
    onValueChange: (TextFieldValue) -> Unit,
    onRun: () -> Unit,
    onTab: () -> Unit,
    onHelp: () -> Unit,
    onCursorLeft: () -> Unit,
    onCursorRight: () -> Unit,
    onHistoryUp: () -> Unit,
    onHistoryDown: () -> Unit,
    onPromptBoundsChanged: (Rect) -> Unit = {}
) {
    val configuration = LocalConfiguration.current
    val focusRequester = remember { FocusRequester() }
    val horizontalScrollState = rememberScrollState()
    val verticalScrollState = rememberScrollState()
    // 80 × 7.2 gives a minimum of 576 dp; on a narrower screen the content is wider than the pane
    // and the log scrolls horizontally.
    val minTerminalContentWidth = 80.dp * 7.2f
    // Recomputed only when output changes; the styled text below is in turn rebuilt only when
    // these split lines change.
    val displayOutputLines = remember(output) { terminalOutputDisplayLines(output) }
    val displayOutputText = remember(displayOutputLines) {
        buildAnnotatedString {
            displayOutputLines.forEachIndexed { index, line ->
                if (index > 0) append('\n')
                // A line starting with either marker is drawn in Success and every other line in
                // TextSecondary; lines are joined with '\n' between them, with none after the
                // last.
                val lineStyle = if (line.startsWith("✔") || line.startsWith("🏁")) {
                    SpanStyle(color = Success)
                } else {
                    SpanStyle(color = TextSecondary)
                }
                withStyle(lineStyle) {
                    append(line)
                }
            }
        }
    }
    // The cap is 80% of screen height, never below 120 dp; on a 700 dp tall screen it is 560 dp.
    val maxOutputHeight = (configuration.screenHeightDp.dp * 0.8f).coerceAtLeast(120.dp)
    val outputLineHeight = 24.dp
    val hasOutput = displayOutputLines.isNotEmpty()
    // 16 dp for padding plus 24 dp per line, then clamped to 48 dp at least and to the cap at
    // most; 3 lines give 88 dp, while 40 lines want 976 dp, get 560 dp on a 700 dp screen and
    // scroll the rest.
    val desiredOutputHeight = 16.dp + outputLineHeight * displayOutputLines.size.coerceAtLeast(1)
    val outputHeight = desiredOutputHeight.coerceAtLeast(48.dp).coerceAtMost(maxOutputHeight)

    // Runs on first composition and again on every version change.
    LaunchedEffect(inputFieldVersion) {
        horizontalScrollState.scrollTo(0)
        focusRequester.requestFocus()
    }

    // Keyed on the number of lines, not their content, so replacing the output with the same
    // number of lines does not scroll.
    LaunchedEffect(displayOutputLines.size) {
        verticalScrollState.animateScrollTo(verticalScrollState.maxValue)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(TerminalBackground, RoundedCornerShape(12.dp))
            .padding(8.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(min = minTerminalContentWidth),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Any entry yields at least one display line, so the log box is left out only when
            // output is an empty list.
            if (hasOutput) {
                Box(
                    modifier = Modifier
                        .heightIn(max = maxOutputHeight)
                        .height(outputHeight)
                        .fillMaxWidth()
                        .background(PanelPrimary, RoundedCornerShape(10.dp))
                        .padding(8.dp)
                        .horizontalScroll(horizontalScrollState)
                        .verticalScroll(verticalScrollState)
                ) {
                    SelectionContainer {
                        Text(
                            text = displayOutputText,
                            modifier = Modifier.widthIn(min = minTerminalContentWidth).testTag("terminal-output"),
                            fontFamily = FontFamily.Monospace,
                            lineHeight = outputLineHeight.value.sp
                        )
                    }
                }
            }

            // Buttons that insert text go through insertLiteral, which replaces the current
            // selection rather than appending to the end.
            SpecialKeyBar(
                onTab = onTab,
                onHelp = onHelp,
                onCursorLeft = onCursorLeft,
                onCursorRight = onCursorRight,
                onHistoryUp = onHistoryUp,
                onHistoryDown = onHistoryDown,
                onInsertText = { text -> commandInput.insertLiteral(onValueChange, text) }
            )

            if (showInputHint) {
                TerminalInputHintBubble()
            }

            // The position callback sits before background and padding, so the reported
            // root-relative bounds cover the whole prompt row including its padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(min = minTerminalContentWidth)
                    .onGloballyPositioned { onPromptBoundsChanged(it.boundsInRoot()) }
                    .background(PanelPrimary, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "$",
                    color = Accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
                // Enter and the keyboard's Done action both lead here, so both paths end in the
                // same onRun call.
                TerminalInputField(
                    inputFieldVersion = inputFieldVersion,
                    value = commandInput,
                    onValueChange = onValueChange,
                    focusRequester = focusRequester,
                    onFocused = onInputHintDismiss,
                    onSubmit = { submitCommand(onRun) },
                    onTab = onTab,
                    onCursorLeft = onCursorLeft,
                    onCursorRight = onCursorRight,
                    onHistoryUp = onHistoryUp,
                    onHistoryDown = onHistoryDown
                )
            }
        }
    }
}

private fun submitCommand(onRun: () -> Unit) {
    onRun()
}

/**
 * Clamps both selection ends into the text, orders them because a selection may run backwards,
 * replaces that range and puts the caret after the inserted text; with "git " and the caret at 4,
 * inserting "--" gives "git --" with the caret at 6.
 */
private fun TextFieldValue.insertLiteral(onValueChange: (TextFieldValue) -> Unit, literal: String) {
    val start = selection.start.coerceIn(0, text.length)
    val end = selection.end.coerceIn(0, text.length)
    val min = minOf(start, end)
    val max = maxOf(start, end)
    val newText = text.replaceRange(min, max, literal)
    onValueChange(
        TextFieldValue(
            text = newText,
            selection = TextRange(min + literal.length)
        )
    )
}

@Composable
private fun RowScope.TerminalInputField(
    inputFieldVersion: Int,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    onSubmit: () -> Unit,
    onTab: () -> Unit,
    onCursorLeft: () -> Unit,
    onCursorRight: () -> Unit,
    onHistoryUp: () -> Unit,
    onHistoryDown: () -> Unit
) {
    // A press on the field dismisses the hint; the focus requested after a version change, as on
    // the first start, does not, so the hint stays until the user taps or types.
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on the remembered source, so one collector runs for the life of this composable and
    // only a Press calls onFocused.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { if (it is PressInteraction.Press) onFocused() }
    }
    // A new version discards the field's internal state and builds a fresh field with the current
    // value.
    key(inputFieldVersion) {
        BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .weight(1f)
            .testTag("terminal-command-input")
            .focusRequester(focusRequester)
            .onPreviewKeyEvent {
                // Key-up and other event types return false and pass on to the field untouched.
                if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Tab, arrows and Enter are consumed here, so the field never moves its own caret
                // on arrows; cursor and history changes happen only if the callbacks supply a new
                // value. Every other key returns false and types normally.
                when (it.key) {
                    Key.Tab -> { onTab(); true }
                    Key.DirectionLeft -> { onCursorLeft(); true }
                    Key.DirectionRight -> { onCursorRight(); true }
                    Key.DirectionUp -> { onHistoryUp(); true }
                    Key.DirectionDown -> { onHistoryDown(); true }
                    Key.Enter -> { onSubmit(); true }
                    else -> false
                }
            },
        textStyle = TextStyle(
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.Monospace
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(Accent),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Transparent)
                    .padding(vertical = 2.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder is drawn first in the same Box, so the inner field and its caret
                // lie on top of it; it disappears as soon as the text is non-empty.
                if (value.text.isEmpty()) {
                    Text(
                        text = "Enter git command or answer",
                        color = TextMuted.copy(alpha = 0.7f),
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
                innerTextField()
            }
        }
    )
    }
}

@Composable
private fun TerminalInputHintBubble() {
    val bubbleColor = Color(0xFFFFF1A8)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 46.dp, end = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The rounded box holds the message; the Canvas below it draws the tail that joins it to
        // the prompt row, which follows this bubble in the pane's Column.
        Box(
            modifier = Modifier
                .background(bubbleColor, RoundedCornerShape(18.dp))
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Text(
                text = "Tap here to enter a command or answer.",
                color = Color(0xFF161000),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Default
            )
        }
        // The bubble's background and the tail share bubbleColor, so the two read as one shape.
        Canvas(
            modifier = Modifier
                .padding(start = 26.dp)
                .width(26.dp)
                .height(13.dp)
        ) {
            // A triangle whose top edge spans the full 26 dp width and whose apex sits at a
            // quarter of the width on the bottom edge; with the 26 dp start padding the apex lands
            // 32.5 dp from the column's content start and points down toward the prompt.
            val tail = Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, 0f)
                lineTo(size.width * 0.25f, size.height)
                close()
            }
            drawPath(tail, bubbleColor)
        }
    }
}
