/*
 * Defines the Branch At level. The player must place a branch one commit behind the tip of a
 * three-commit history whose master is at 3. The native setup builds the same history by editing
 * and committing file1 three times.
 */
package solutions.tretter.githugandroid

/**
 * HEAD~1, HEAD^ and master^ all name the parent of master's tip. So each test case should leave
 * test_branch at 2, the exact value the validator requires.
 */
fun branchAtLevel(): Level = level(
    id = "branch_at",
    title = "Branch At",
    description = "You forgot to branch at the previous commit and made a commit on top of it. " +
        "Create the branch test_branch at the commit before the last.",
    hints = listOf("Just like creating a branch, but you have to pass an extra argument."),
    commandSuggestions = listOf("git branch test_branch HEAD~1"),
    setup = {
        RepoState(
            initialized = true,
            commits = listOf(
                CommitNode(id = "1", message = "Adding file1"),
                CommitNode(id = "2", message = "Updating file1"),
                CommitNode(id = "3", message = "Updating file1 again"),
            ),
            branches = mapOf("master" to 3),
        )
    },
    validator = repoPredicate { repo -> repo.branches["test_branch"] == 2 },
    testCases = listOf(
        levelTestCase("branch at previous commit", "git branch test_branch HEAD~1"),
        levelTestCase("branch at caret", "git branch test_branch HEAD^"),
        levelTestCase("branch at explicit master parent", "git branch test_branch master^"),
    ),
    nativeSetup = {
        resetFiles()
        write("file1")
        addCommit("Adding file1", "file1")
        write("file1", "content")
        addCommit("Updating file1", "file1")
        append("file1", "\nAdding some more text")
        addCommit("Updating file1 again", "file1")
        true
    },
)
