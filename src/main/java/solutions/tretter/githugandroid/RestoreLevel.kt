package solutions.tretter.githugandroid

/**
 * The commit that added file3 was dropped with a hard reset; the level is
 * solved once file3 is tracked again.
 */
fun restoreLevel(): Level = level(
    id = "restore",
    title = "Restore",
    description =
        "You decided to delete your latest commit by running `git reset --hard HEAD^` (not a smart thing to do). " +
            "Now you changed your mind and want that commit back. Restore the deleted commit.",
    hints = listOf("The commit is still floating around somewhere. Have you checked out `git reflog`?"),
    commandSuggestions = listOf("git checkout HEAD@{1} -- file3"),
    setup = {
        RepoState(
            true,
            files = listOf(GitFile(name = "file1", tracked = true), GitFile(name = "file2", tracked = true)),
            commits = listOf(
                CommitNode(id = "1", message = "Initial commit"),
                CommitNode(id = "2", message = "First commit"),
            ),
            branches = mapOf("master" to 2),
        )
    },
    validator = repoPredicate { repo ->
        repo.files.any { it.name == "file3" && it.tracked }
    },
    testCases = listOf(
        levelTestCase("checkout file from reflog commit", "git checkout HEAD@{1} -- file3"),
        levelTestCase(
            "restore file from reflog commit",
            "git restore --source=HEAD@{1} --staged --worktree file3",
        ),
    ),
    nativeSetup = {
        resetFiles()
        write("file1")
        addCommit("Initial commit", "file1")
        write("file2")
        addCommit("First commit", "file2")
        write("file3")
        addCommit("Restore this commit", "file3")
        git("reset", "--hard", "HEAD^")
        true
    },
)
