package solutions.tretter.githugandroid

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Composable content for the visual pane. It reads the repository state during composition, so
 * every change to the repo redraws the pane.
 */
private class VisualPaneContent(
	private val repo: MutableState<RepoState>,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		val repoState = repo.readRepo()
		VisualPane(repoState = repoState)
	}
}
