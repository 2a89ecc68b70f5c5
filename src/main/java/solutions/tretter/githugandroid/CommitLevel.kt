/*
 * Defines the first commit level: README starts staged in an initialized repo on master, and the
 * player must commit it.
 */
package solutions.tretter.githugandroid

/**
 * The validator needs two things: at least one commit, and README both tracked and no longer
 * staged. So a commit that leaves README staged does not pass, and neither does unstaging it
 * without committing. The test cases show that a -m message and an editor-supplied message both
 * pass.
 */
fun commitLevel() = level(
    id = "commit",
    title = "Commit",
    description = "The `README` file has been added to your staging area, now commit it.",
    hints = listOf("You must include a message when you commit."),
    commandSuggestions = listOf("git commit -m \"Initial commit\"", ""),
    setup = {
        RepoState(
            initialized = true,
            files = listOf(GitFile("README", staged = true)),
            branches = mapOf("master" to 0),
        )
    },
    validator = repoPredicate { repo ->
        repo.commits.isNotEmpty() && repo.files.any { it.name == "README" && it.tracked && !it.staged }
    },
    testCases = listOf(
        levelTestCase("commit with message", "git commit -m \"Initial commit\""),
        levelTestCase("commit with alternate message", "git commit -m \"Add README\""),
        levelTestCase("commit through editor", "GIT_EDITOR=\"sed -i '1iInitial commit'\" git commit"),
    ),
)
