/*
 * Renders a repository state as three titled text cards: workspace files, branches and commits.
 * VisualPane builds each card's text from RepoState and picks a layout from the screen width, a
 * weighted Row or a stacked Column. InfoPaneCard draws each card with a bold title and a
 * selectable monospace body.
 */
package solutions.tretter.githugandroid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun VisualPane(repo: RepoState) {
    // A width of 600dp, for example, falls below the threshold and takes the Column branch.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Wide screens show the three panes side by side, narrow ones stack them
    val wideVisual = screenWidthDp >= 840

    if (wideVisual) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // "[file]  " is padded to eight characters to match "[staged]", so names line up in
            // the monospace body; an empty file list becomes "(empty)".
            val filesText = repo.files.joinToString("\n") { "${if (it.staged) "[staged]" else "[file]  "} ${it.name}" }
            // Equal weights split the row into thirds.
            InfoPaneCard(title = "Workspace", content = filesText.ifBlank { "(empty)" }, modifier = Modifier.weight(1f))

            // The HEAD line is always written, so this text is never blank and needs no fallback.
            val branchText = buildString {
                appendLine("HEAD -> ${repo.headBranch}")
                repo.branches.forEach { (name, _) -> appendLine(name) }
            }
            // trim drops the trailing newline left by the last appendLine.
            InfoPaneCard(title = "Branches", content = branchText.trim(), modifier = Modifier.weight(1f))

            // reversed puts the list's last commit on the top line; an empty list shows "No
            // commits yet".
            val commitsText = repo.commits.reversed().joinToString("\n") { "${it.id} ${it.message}" }
            InfoPaneCard(title = "Commits", content = commitsText.ifBlank { "No commits yet" }, modifier = Modifier.weight(1f))
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Same text as the wide layout, but the cards get no weight and stack at full width.
            val filesText = repo.files.joinToString("\n") { "${if (it.staged) "[staged]" else "[file]  "} ${it.name}" }
            InfoPaneCard(title = "Workspace", content = filesText.ifBlank { "(empty)" })

            val branchText = buildString {
                appendLine("HEAD -> ${repo.headBranch}")
                repo.branches.forEach { (name, _) -> appendLine(name) }
            }
            InfoPaneCard(title = "Branches", content = branchText.trim())

            val commitsText = repo.commits.reversed().joinToString("\n") { "${it.id} ${it.message}" }
            InfoPaneCard(title = "Commits", content = commitsText.ifBlank { "No commits yet" })
        }
    }
}

@Composable
fun InfoPaneCard(title: String, content: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = PanelPrimary)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(text = title, color = TextPrimary, fontWeight = FontWeight.Bold)
            // Only the body is selectable for copying; the title sits outside the container.
            SelectionContainer {
                Text(text = content, color = TextSecondary, fontFamily = FontFamily.Monospace)
            }
        }
    }
}
