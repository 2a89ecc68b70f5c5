/*
 * Defines the clone level. Its RepoState is empty, and there is no native setup. commandAnswer
 * checks the command the player types against the single clone command, not any repository
 * contents.
 */
package solutions.tretter.githugandroid

fun cloneLevel(): Level {
    return level(
        id = "clone",
        title = "Clone",
        description = "Clone the repository at https://github.com/sample-owner/cloneme.",
        hints = listOf("You should have a look at this site: https://github.com/sample-owner/cloneme."),
        commandSuggestions = listOf("git clone https://github.com/sample-owner/cloneme"),
        setup = { RepoState() },
        validator = commandAnswer("git clone https://github.com/sample-owner/cloneme"),
        testCases = listOf(
            levelTestCase("canonical clone", "git clone https://github.com/sample-owner/cloneme")
        )
    )
}
