package solutions.tretter.githugandroid

/**
 * Two files are staged; the second one has to be unstaged while the first
 * stays staged and no new commit is made.
 */
fun resetLevel(): Level = level(
    id = "reset",
    title = "Reset",
    description =
        "There are two files to be committed. The goal was to add each file as a separate commit, however " +
            "both were added by accident. Unstage the file `to_commit_second.rb` using the reset command " +
            "(don't commit anything).",
    hints = listOf("git status will tell you the command you need to run."),
    commandSuggestions = listOf("git reset to_commit_second.rb"),
    setup = {
        RepoState(
            true,
            files = listOf(
                GitFile(name = "to_commit_first.rb", staged = true),
                GitFile(name = "to_commit_second.rb", staged = true),
                GitFile(name = "README", tracked = true),
            ),
            commits = listOf(CommitNode(id = "0000001", message = "Initial commit")),
            branches = mapOf("master" to 1),
        )
    },
    validator = repoPredicate { repo ->
        repo.commits.size == 1 &&
            repo.files.any { it.name == "to_commit_first.rb" && it.staged } &&
            repo.files.any { it.name == "to_commit_second.rb" && !it.staged }
    },
    testCases = listOf(
        levelTestCase("reset path", "git reset to_commit_second.rb"),
        levelTestCase("restore staged path", "git restore --staged to_commit_second.rb"),
    ),
    nativeSetup = {
        // Commit a README baseline, then stage both files without committing them.
        resetFiles()
        write("README")
        addCommit("Initial commit", "README")
        write("to_commit_first.rb")
        write("to_commit_second.rb")
        add("to_commit_first.rb", "to_commit_second.rb")
        true
    },
)
