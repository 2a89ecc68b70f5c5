/*
 * Describes one exercise as data: `setup` builds the starting `RepoState`, and `validator` judges
 * a state together with a String.
 */
package solutions.tretter.githugandroid

/**
 * `nativeSetup` is null by default, and the three check lists default to empty.
 */
data class Level(
    val id: String,
    val title: String,
    val description: String,
    val hints: List<String>,
    val commandSuggestions: List<String>,
    val validator: (RepoState, String) -> Boolean,
    val setup: () -> RepoState,
    val nativeSetup: (NativeLevelSetup.() -> Boolean)? = null,
    val testCases: List<LevelTestCase> = emptyList(),
    val negativeTestCases: List<LevelTestCase> = emptyList(),
    val setupChecks: List<LevelSetupCheck> = emptyList(),
)
