/*
 * Two entry dialogs turn their own editor state into arguments for one shared private dialog. That
 * dialog shows a title, Save and Dismiss buttons, a metadata line, an optional save-as path field
 * and a monospace editing area. The dialog keeps no copy of the text: each keystroke goes out
 * through a callback, and an edit only shows once the caller passes the new content back in. Three
 * scroll positions are remembered and reset to the top-left whenever the reset key changes, so
 * each newly opened file or message starts at its beginning.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Save is enabled only when the save-as path is not blank, so a whitespace-only path keeps it
 * disabled. The metadata line puts the editor value before the path, or before the placeholder
 * "<new file>" when the path is blank. The reset key joins the original command and the path with
 * a newline, so a change to either one scrolls the dialog back to the top.
 */
@Composable
internal fun TextEditorDialog(
    state: TextEditorState,
    onContentChange: (String) -> Unit,
    onSaveAsPathChange: (String) -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    ParameterizedTextEditorDialog(
        title = "Edit File",
        titleTestTag = null,
        metadata = "${state.editor} ${state.path.ifBlank { "<new file>" }}",
        metadataTestTag = null,
        metadataStyle = EditorMetadataStyle.Prominent,
        content = state.content,
        saveAsPath = state.saveAsPath,
        saveEnabled = state.saveAsPath.isNotBlank(),
        testTagPrefix = "text-editor",
        resetKey = "${state.originalCommand}\n${state.path}",
        onContentChange = onContentChange,
        onSaveAsPathChange = onSaveAsPathChange,
        onClose = onClose,
        onSave = onSave,
    )
}

/**
 * Passing a null save-as path hides the path field, which is why the path callback here is an
 * empty lambda that can never fire. Save is enabled only when the message content is not blank, so
 * a message of only spaces or newlines cannot be saved.
 */
@Composable
internal fun GitMessageEditorDialog(
    state: GitMessageEditorState,
    onContentChange: (String) -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    ParameterizedTextEditorDialog(
        title = state.invocation.title,
        titleTestTag = "git-message-editor-title",
        metadata = state.invocation.displayPath,
        metadataTestTag = "git-message-editor-path",
        metadataStyle = EditorMetadataStyle.SecondaryMonospace,
        content = state.content,
        saveAsPath = null,
        saveEnabled = state.content.isNotBlank(),
        testTagPrefix = "git-message-editor",
        resetKey = "${state.invocation.command}\n${state.invocation.displayPath}",
        onContentChange = onContentChange,
        onSaveAsPathChange = {},
        onClose = onClose,
        onSave = onSave,
    )
}

/**
 * A null saveAsPath removes the path field completely, while an empty string still shows it. A
 * null test tag means that element gets no tag. Content and the path are controlled values, so the
 * caller's callbacks must store whatever they receive.
 */
@Composable
private fun ParameterizedTextEditorDialog(
    title: String,
    titleTestTag: String?,
    metadata: String,
    metadataTestTag: String?,
    metadataStyle: EditorMetadataStyle,
    content: String,
    saveAsPath: String?,
    saveEnabled: Boolean,
    testTagPrefix: String,
    resetKey: String,
    onContentChange: (String) -> Unit,
    onSaveAsPathChange: (String) -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // The scroll states survive recomposition, so a scroll position stays put between keystrokes.
    val horizontalScrollState = rememberScrollState()
    val verticalScrollState = rememberScrollState()
    val dialogScrollState = rememberScrollState()
    // This effect runs on first composition and again only when resetKey changes. Changes to
    // content alone leave the scroll positions where they are.
    LaunchedEffect(resetKey) {
        dialogScrollState.scrollTo(0)
        verticalScrollState.scrollTo(0)
        horizontalScrollState.scrollTo(0)
    }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // imePadding is applied before verticalScroll, so the keyboard shrinks the visible area
        // and the outer scroll can still reach controls pushed under it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(dialogScrollState)
                .padding(12.dp),
        ) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = PanelPrimary,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 360.dp, max = 720.dp),
            ) {
                Column(
                    modifier = Modifier
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        title,
                        modifier = if (titleTestTag == null) Modifier else Modifier.testTag(titleTestTag),
                        color = TextPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        EditorButton(
                            "Save",
                            enabled = saveEnabled,
                            modifier = Modifier.testTag("$testTagPrefix-save"),
                            onClick = onSave,
                        )
                        EditorButton("Dismiss", modifier = Modifier.testTag("$testTagPrefix-dismiss"), onClick = onClose)
                    }
                    Text(
                        metadata,
                        modifier = if (metadataTestTag == null) Modifier else Modifier.testTag(metadataTestTag),
                        color = metadataStyle.color,
                        fontSize = metadataStyle.fontSize,
                        fontFamily = metadataStyle.fontFamily,
                        fontWeight = metadataStyle.fontWeight,
                    )
                    // The path field is composed only for a non-null path. Its single line and
                    // Done action keep a path from taking a newline.
                    saveAsPath?.let { path ->
                        OutlinedTextField(
                            value = path,
                            onValueChange = onSaveAsPathChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Save as path") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Ascii,
                                imeAction = ImeAction.Done,
                                autoCorrect = false,
                            ),
                        )
                    }
                    // weight(1f) gives the editor whatever height is left in the column, with at
                    // least 260 dp. Because horizontal and vertical scrolling are stacked here,
                    // the text field is not held to the box width, so long lines run sideways
                    // instead of wrapping.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .heightIn(min = 260.dp)
                            .background(TerminalBackground, RoundedCornerShape(6.dp))
                            .padding(10.dp)
                            .horizontalScroll(horizontalScrollState)
                            .verticalScroll(verticalScrollState),
                    ) {
                        // The field shows exactly the content argument, so if onContentChange does
                        // not update state, typed characters disappear at the next recomposition.
                        BasicTextField(
                            value = content,
                            onValueChange = onContentChange,
                            textStyle = TextStyle(
                                color = TextPrimary,
                                fontSize = 14.sp,
                                fontFamily = FontFamily.Monospace,
                            ),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Ascii,
                                autoCorrect = false,
                            ),
                            cursorBrush = SolidColor(Accent),
                            modifier = Modifier
                                .sizeIn(minWidth = 1200.dp, minHeight = 1200.dp)
                                .testTag("$testTagPrefix-content"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared button styling: enabled buttons use the accent colour, and disabled ones switch to muted
 * panel and text colours so a disabled Save is easy to tell apart.
 */
@Composable
private fun EditorButton(
    label: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = Accent,
            contentColor = AppBackground,
            disabledContainerColor = PanelTertiary,
            disabledContentColor = TextMuted,
        ),
    ) {
        Text(label)
    }
}
