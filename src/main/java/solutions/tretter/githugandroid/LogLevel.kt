/*
 * Defines the log level. Its setup yields an initialized repository holding one commit, and
 * commitHashAnswer accepts that commit's hash, which the single test case supplies as its answer.
 */
package solutions.tretter.githugandroid

fun logLevel(): Level = level(
    id = "log",
    title = "Log",
    description = "Identify the hash of the latest commit.",
    hints = listOf("You need to investigate the logs."),
    commandSuggestions = listOf("git log"),
    setup = {
        RepoState(
            initialized = true,
            commits = listOf(CommitNode("0000001", "THIS IS THE COMMIT YOU ARE LOOKING FOR!")),
            branches = mapOf("master" to 1)
        )
    },
    validator = commitHashAnswer("0000001"),
    testCases = listOf(
        levelTestCase("answer short hash", "0000001")
    )
)
