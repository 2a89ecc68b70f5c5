package solutions.tretter.githugandroid

/**
 * Commits come newest first, as git log lists them, and are compared oldest first after keeping
 * only messages ending in "commit". That drops "Initial Setup", so only the order of the last
 * three counts.
 */
internal fun reorderLevel(): Level = level(
    id = "reorder",
    title = "Reorder",
    description = "You have committed several times but in the wrong order. Please reorder your commits.",
    hints = listOf(
        "Take a look the `-i` flag of the rebase command.",
    ),
    commandSuggestions = listOf("git rebase -i HEAD~3"),
    setup = {
        RepoState(
            initialized = true,
            commits = listOf(
                CommitNode("1", "Initial Setup"),
                CommitNode("2", "First commit"),
                CommitNode("3", "Third commit"),
                CommitNode("4", "Second commit"),
            ),
            branches = mapOf("master" to 4),
        )
    },
    validator = repoPredicate { repo ->
        repo.commits
            .asReversed()
            .map { it.message }
            .filter { it.endsWith("commit") } == listOf("First commit", "Second commit", "Third commit")
    },
    testCases = listOf(
        levelTestCase(
            "interactive reorder",
            "GIT_SEQUENCE_EDITOR=\"sed -i '2{h;d};3{G}'\" git rebase -i HEAD~3",
        ),
    ),
    negativeTestCases = listOf(
        levelTestCase(
            "bare interactive rebase does not solve",
            "git rebase -i",
        ),
    ),
    nativeSetup = {
    // The commit order here, Third before Second, is the wrong order the player has to fix. HEAD~3
    // spans exactly these three commits.
    resetFiles()
    write("README")
    addCommit("Initial Setup", "README")
    write("file1")
    addCommit("First commit", "file1")
    write("file3")
    addCommit("Third commit", "file3")
    write("file2")
    addCommit("Second commit", "file2")
    // setup succeeded
    true
    },
)
