/*
 * Defines the squash level: five commits on master, three of them README updates, solved once the
 * simulated history holds exactly two commits. The setup block builds that state as data, and
 * nativeSetup replays it in a real working tree, committing after each README write or append,
 * then returns true. The positive test cases use interactive rebase or a reset followed by a fresh
 * commit, while a soft reset with no new commit must fail.
 */
package solutions.tretter.githugandroid

fun squashLevel() = level(
    id = "squash",
    title = "Squash",
    description = "You have committed several times but would like all those changes to be one commit.",
    hints = listOf(
        "Take a look at the `-i` flag of the rebase command."
    ),
    commandSuggestions = listOf(
        "git rebase -i HEAD~4"
    ),
    setup = {
        RepoState(
            initialized = true,
            commits = listOf(
                CommitNode("1", "Initial Commit"),
                CommitNode("2", "Adding README"),
                CommitNode("3", "Updating README (squash this commit into Adding README)"),
                CommitNode("4", "Updating README (squash this commit into Adding README)"),
                CommitNode("5", "Updating README (squash this commit into Adding README)"),
            ),
            branches = mapOf("master" to 5),
        )
    },
    validator = repoPredicate {
        // Only the commit count is checked, not messages or file content. With commits 1 to 5,
        // HEAD~4 is commit 1, so folding commits 2 to 5 into one leaves 1 + 1 = 2, while a soft
        // reset alone leaves 1 and fails.
        repo -> repo.commits.size == 2
    },
    testCases = listOf(
        levelTestCase(
            "interactive squash",
            "GIT_SEQUENCE_EDITOR=\"sed -i '2,\$s/^pick /squash /'\" GIT_EDITOR=true git rebase -i HEAD~4",
        ),
        levelTestCase(
            "soft reset and recommit",
            "git reset --soft HEAD~4",
            "git commit -m \"New commit message\"",
        ),
        levelTestCase(
            "mixed reset add and recommit",
            "git reset HEAD~4",
            "git add README",
            "git commit -m \"New commit message\"",
        )
    ),
    negativeTestCases = listOf(
        levelTestCase(
            "reset without replacement commit",
            "git reset --soft HEAD~4",
        )
    ),
    nativeSetup = {
        resetFiles()
        write(".hidden")
        addCommit("Initial Commit", ".hidden")
        write("README")
        addCommit("Adding README", "README")
        write("README", "hey there")
        addCommit("Updating README (squash this commit into Adding README)", "README")
        append("README", "\nAdding some more text")
        addCommit("Updating README (squash this commit into Adding README)", "README")
        append("README", "\neven more text")
        addCommit("Updating README (squash this commit into Adding README)", "README")
        true
    },
)
