/*
 * Defines the level where the player fixes the misspelled message of the middle commit in a
 * three-commit history using an interactive rebase. The simulated setup and nativeSetup build the
 * same three messages in the same order. The validator looks only at commit messages, so any route
 * that turns "First coommit" into "First commit" passes, as the three test cases show.
 */
package solutions.tretter.githugandroid

internal fun renameCommitLevel(): Level = level(
    id = "rename_commit",
    title = "Rename Commit",
    description = "Correct the typo in the message of your first (non-root) commit.",
    hints = listOf(
        "Take a look the `-i` flag of the rebase command.",
    ),
    commandSuggestions = listOf("git rebase -i HEAD~2"),
    setup = {
        RepoState(
            initialized = true,
            commits = listOf(
                CommitNode("1", "Initial commit"),
                CommitNode("2", "First coommit"),
                CommitNode("3", "Second commit"),
            ),
            branches = mapOf("master" to 3),
        )
    },
    validator = repoPredicate { repo ->
        repo.commits.any { it.message == "First commit" } &&
            !repo.commits.any { it.message.contains("coommit") }
    },
    testCases = listOf(
        levelTestCase(
            "interactive rebase rename",
            "GIT_SEQUENCE_EDITOR=\"sed -i '1s/^pick /reword /'\" " +
                "GIT_EDITOR=\"sed -i '1s/First coommit/First commit/'\" git rebase -i HEAD~2",
        ),
        levelTestCase(
            "interactive rebase then amend message option",
            "GIT_SEQUENCE_EDITOR=\"sed -i '1s/^pick /reword /'\" GIT_EDITOR=false git rebase -i HEAD~2",
            "git commit --amend -m \"First commit\"",
            "git rebase --continue",
        ),
        levelTestCase(
            "interactive rebase then amend editor",
            "GIT_SEQUENCE_EDITOR=\"sed -i '1s/^pick /reword /'\" GIT_EDITOR=false git rebase -i HEAD~2",
            "GIT_EDITOR=\"sed -i '1s/First coommit/First commit/'\" git commit --amend",
            "git rebase --continue",
        ),
    ),
    nativeSetup = {
    resetFiles()
    write("README")
    addCommit("Initial commit", "README")
    write("file1")
    addCommit("First coommit", "file1")
    write("file2")
    addCommit("Second commit", "file2")
    // setup succeeded
    true
    },
)
