/*
 * Shows a dialog with one switch for the pane color skin. The dialog keeps no state of its own:
 * the switch shows the value passed in and reports each toggle to the caller, who must store it
 * for the switch to move. Both the Close button and a dismissal from outside call onDismiss.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun DiagnosticSkinDialog(
    diagnosticSkinEnabled: Boolean,
    onDiagnosticSkinEnabledChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = {
            Text("Diagnostics")
        },
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Pane color skin")
                Switch(
                    checked = diagnosticSkinEnabled,
                    onCheckedChange = onDiagnosticSkinEnabledChange,
                )
            }
        },
    )
}
